package com.alretix.plugable;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alretix.plugable.PTDeviceProvider.PTDBConstants;
import com.powertech.plugable.R;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.util.Date;
import java.util.Locale;

@SuppressLint("DefaultLocale")
public class ListViewAdapter extends BaseAdapter implements PTDBConstants {
	/**
	 * Null until setTimerSwtichEvent is called; clicks made while it is null are ignored.
	 */
	public timerSwitchEvent onClickListener;
	private String currentAddress;
	private ContentResolver myContent;
    LayoutInflater infater = null;
    private Context mContext;
   
	public ListViewAdapter(Context context, String addr) {
		infater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		currentAddress = addr;
		myContent = context.getContentResolver();
		mContext =context;
	}

	public void setTimerSwtichEvent(timerSwitchEvent event) {
		onClickListener = event;
	}

	@Override
	public int getCount() {
		Uri u = Uri.withAppendedPath(DB_URI, currentAddress);
		u = Uri.withAppendedPath(u, "timers/*");
		Cursor c = myContent.query(u, null, null, null, null);
		// The move only checks whether any row exists; an empty result returns 0.
		if (c.moveToNext()) {
			int count = c.getCount();
			c.close();
			return count;
		}
		c.close();
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row=null;
		ViewHolder holder;
		if (convertView == null) {

			row = infater.inflate(R.layout.browse_app_item, null);

			holder = new ViewHolder(row);
			row.setTag(holder);
		} else {
			row = convertView;

			holder = (ViewHolder) row.getTag();
		}
		Locale l = new Locale("en");
		DateFormatSymbols dfs = new DateFormatSymbols(l);
		// The array has 8 entries: index 0 is empty and indexes 1 to 7 run from Sunday to
		// Saturday.
		String[] s = dfs.getShortWeekdays();
		int idx = position;
		Uri u = Uri.withAppendedPath(DB_URI, currentAddress+"/timers/*");
		Cursor c = myContent.query(u, null, null, null, null);
		// The cursor walks forward from the first row position times, so position 2 reads the
		// third timer row.
		if (c.moveToFirst()) {
			// advance the cursor to the requested row
			while (idx != 0) {
				idx--;
				if (!c.moveToNext()) {
					break;
				}

			}
			c.getInt(c.getColumnIndex("timer_index"));
			holder.tv_name.setText(c.getString(c.getColumnIndex("timer_name")));
			holder.tv_name.setTextSize(20);
			holder.tv_name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
			holder.tv_name.setSingleLine();
			holder.tv_name.setHorizontallyScrolling(true);
			holder.tv_name.setMarqueeRepeatLimit(100);
			holder.tv_name.setFocusableInTouchMode(true);
			holder.tv_name.setSelected(true);
			holder.tv_name.setFocusable(true);

	        DateFormat formatter = android.text.format.DateFormat.getTimeFormat(mContext);
			// The start and stop columns are read as int and treated as milliseconds since the
			// epoch, shown in the device's own time format.
			Date d = new Date(c.getInt(c.getColumnIndex("start")));
			String stime = String.format("Start time : %s",
					formatter.format(d));
			holder.tv_start.setText(stime);
			d.setTime(c.getInt(c.getColumnIndex("stop")));
			stime = String.format("End time : %s", formatter.format(d));
			holder.tv_end.setText(stime);
			String scontent = "Repeat :";

			// bit 1 = Monday ... bit 7 = Sunday
			byte day = (byte) c.getInt(c.getColumnIndex("repeat"));
			// 0xfe sets bits 1 to 7, which is every day, and 0xc0 sets bits 6 and 7, which is
			// Saturday and Sunday; any other mask is spelled out day by day.
			switch (day) {
			case 0:
				scontent = "Repeat : Never";
				break;
			case (byte) 0xfe:
				scontent = "Repeat : Every day";
				break;
			case (byte) 0xc0:
				scontent = "Repeat : Weekend";
				break;
			default:
				// Bits 1 to 6 use s[i_week+1], so bit 1 maps to s[2] (Monday), and bit 7 uses s[1]
				// (Sunday); for example 0x0a sets bits 1 and 3 and gives "Repeat : Mon Wed".
				int mask = 0x02;
				int i_week = 1;
				while (i_week < (s.length)) {
					if ((day & mask) != 0) {
						if(i_week<7){
							scontent = String.format(scontent + " %s",	s[i_week+1]);
						}else{
							scontent = String.format(scontent + " %s",	s[1]);						
						}
					}
					mask <<= 1;
					i_week++;
				}
			}
			holder.tv_week.setText(scontent);

			// Only the value 1 checks the toggle; any other value leaves it unchecked.
			if (c.getInt(c.getColumnIndex("enable")) == 1)
				holder.btn_enable.setChecked(true);
			else
				holder.btn_enable.setChecked(false);

			// New listeners are attached on every bind and capture this row's timer_index, so a
			// reused row view reports the timer it now shows.
			holder.btn_enable.setOnClickListener(new ItemCheck_Change(c
					.getInt(c.getColumnIndex("timer_index"))));
			holder.btn_delete.setOnClickListener(new ItemButton_Click(c
					.getInt(c.getColumnIndex("timer_index"))));
			
			
			c.close();
			Log.d("Listviewadapter","orin view "+row);
			return row;
		}
		// With no timer rows the view is returned without being filled in.
		c.close();
		return row;
	}

	/**
	 * Looks up the row's child views once when the row is inflated, so reused rows skip
	 * findViewById.
	 */
	class ViewHolder {
		public TextView tv_name;
		public TextView tv_start;
		public TextView tv_end;
		public TextView tv_week;
		Button btn_delete;
		ToggleButton btn_enable;

		public ViewHolder(View rowView) {
			this.tv_name = (TextView) rowView.findViewById(R.id.tx_name);
			this.tv_start = (TextView) rowView.findViewById(R.id.tx_start);
			this.tv_end = (TextView) rowView.findViewById(R.id.tx_end);
			this.tv_week = (TextView) rowView.findViewById(R.id.tx_week);
			this.btn_delete = (Button) rowView.findViewById(R.id.btn_delete);
			this.btn_enable = (ToggleButton) rowView.findViewById(R.id.clock_onoff);
		}

	}

	class ItemCheck_Change implements View.OnClickListener {
		private int index;

		ItemCheck_Change(int _index) {
			index = _index;
		}

		@Override
		public void onClick(View v) {
			// A ToggleButton flips before its click listener runs, so isChecked gives the new
			// state.
			ToggleButton t = (ToggleButton) v;
			if (onClickListener != null) {
				onClickListener.enableButtonListener(v, t.isChecked(), index);			
			}

		}

	}

	class ItemButton_Click implements View.OnClickListener {
		private int index;

		ItemButton_Click(int _index) {
			index = _index;
		}

		@Override
		public void onClick(View v) {
			if (onClickListener != null) {
				onClickListener.deleteButtonListener(v, index);
			}
		}

	}

	/**
	 * Implemented by the owner of the list to act on enable and delete clicks identified by
	 * timer_index.
	 */
	public interface timerSwitchEvent {
	
		public void enableButtonListener(View v, boolean enable, int index);

		public void deleteButtonListener(View v, int index);
	}

}
