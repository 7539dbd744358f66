/*
 * Supplies the single row of one settings list for one device address, with settingField choosing
 * between the device name row and the PIN enable toggle. Each getView queries the provider row for
 * that address, fills the view from device_name or PIN_enable, and closes the cursor. Because of
 * this, notifyDataSetChanged is enough to show fresh values. Clicks on the toggle are passed to
 * the EventListener registered through setButtonOnChengedListener.
 */
package com.alretix.plugable;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alretix.plugable.PTDeviceProvider.PTDBConstants;
import com.powertech.plugable.R;

public class Setting_ListViewAdapter extends BaseAdapter implements PTDBConstants {
	/**
	 * Values for setSettingField; any other value, including the initial 0, gives an empty list.
	 */
	public static final int DEVICE_INFO_FIELD  = 0x01;
	public static final int DEVICE_PIN_FIELD   = 0x02;

	private Setting_ListViewAdapter.EventListener eventListener = null;
	private String currentAddress = null;
	private int settingField = 0x00;
	LayoutInflater infater = null;
	private Context myContext;

	public interface EventListener
	{
		/**
		 * Receives the toggle view and its checked state after a user click.
		 */
		void buttonChangedListener(View view, boolean isChecked);
	}

	public Setting_ListViewAdapter(Context context,String devAddr) 	{
		//  Get the layout inflater
        
        infater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myContext = context;
        currentAddress = devAddr;
    }
	
	public void setSettingField(int field)
	{
		settingField = field;
	}
	
	/**
	 * Must be set before the toggle row is drawn, because getView attaches the click handler only
	 * when a listener is present.
	 */
	public void setButtonOnChengedListener(EventListener listener)
	{
		eventListener = listener;
	}

	@Override
	public int getCount() 
	{
		int num = 0;
        // Each of the two known fields shows exactly one row.
        switch (settingField)
		{
		case DEVICE_INFO_FIELD:
		case DEVICE_PIN_FIELD:
			num = 1;
			break;
		}
		return num;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		View view = null;
		toggleViewHolder toggleHolder;
		nameViewHolder nameHolder;

        ContentResolver cd = myContext.getContentResolver();
		// Queried on every call so the row shows the provider's current values.
		Cursor c = cd.query(Uri.withAppendedPath(DB_URI, currentAddress), null, null, null, null);
		c.moveToNext();

		if(convertView == null)
		{
			switch (settingField)
			{
			case DEVICE_INFO_FIELD:
	        	view = infater.inflate(R.layout.string_item, null);
	        	nameHolder = new nameViewHolder(view);

	        	if(!c.getString(c.getColumnIndex("device_name")).equals(""))
	        	{
	        		nameHolder.tv_2.setText(c.getString(c.getColumnIndex("device_name")));
	        		// The marquee settings let a long name scroll within a single line.
	        		nameHolder.tv_2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	        		nameHolder.tv_2.setSingleLine();
	        		nameHolder.tv_2.setHorizontallyScrolling(true);
	        		nameHolder.tv_2.setMarqueeRepeatLimit(100);
	        		nameHolder.tv_2.setFocusableInTouchMode(true);
	        	}
	        	else
	    			nameHolder.tv_2.setText("AppPower");
	        	
	        	view.setTag(nameHolder);
	        	break;
	        	
			case DEVICE_PIN_FIELD:
		        view = infater.inflate(R.layout.toggle_item, null);
		        toggleHolder = new toggleViewHolder(view);	
		        // A PIN_enable value of 1 checks the toggle; any other value leaves it unchecked.
		        toggleHolder.btn_switch.setChecked(c.getInt(c.getColumnIndex("PIN_enable")) ==1);
		        if(eventListener != null)
		        	toggleHolder.btn_switch.setOnClickListener(new ItemCheck_Change());
		        view.setTag(toggleHolder);
		        break;
			}
		}else 
		{
			// The recycled view's tag is cast to the holder for the current field, so settingField
			// must not change after views have been created.
			switch (settingField)
			{
			case DEVICE_INFO_FIELD:
	        	view = convertView;
	        	nameHolder = (nameViewHolder) convertView.getTag();	
	        	if(!c.getString(c.getColumnIndex("device_name")).equals(""))
	        	{
	        		nameHolder.tv_2.setText(c.getString(c.getColumnIndex("device_name")));
	        		nameHolder.tv_2.setEllipsize(TextUtils.TruncateAt.MARQUEE);
	        		nameHolder.tv_2.setSingleLine();
	        		nameHolder.tv_2.setHorizontallyScrolling(true);
	        		nameHolder.tv_2.setMarqueeRepeatLimit(100);
	        		nameHolder.tv_2.setFocusableInTouchMode(true);
	        	}
	        	else
	    			nameHolder.tv_2.setText("AppPower");
	        	
	        	convertView.setTag(nameHolder);
	        	break;
	        	
			case DEVICE_PIN_FIELD:
	        	view = convertView;
		        toggleHolder = (toggleViewHolder) convertView.getTag();	
		        toggleHolder.btn_switch.setChecked(c.getInt(c.getColumnIndex("PIN_enable")) ==1);
		        if(eventListener != null)
		        	toggleHolder.btn_switch.setOnClickListener(new ItemCheck_Change());
		        convertView.setTag(toggleHolder);
		        break;
			}
		}
		
		// Both row types get a white background.
		view.setBackgroundColor(Color.WHITE);
		c.close();
		return view;
	}

	/**
	 * Uses a click listener rather than a checked-change listener, so setChecked calls made in
	 * getView and by the listener do not trigger it.
	 */
	class ItemCheck_Change implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			ToggleButton btn = (ToggleButton) v;
			if(eventListener != null)
				eventListener.buttonChangedListener(btn, btn.isChecked());
		}
	}	

    private class toggleViewHolder {  
        ToggleButton btn_switch;
    	TextView tv_1;

    	/**
    	 * Labels the toggle row as Enable; the holder is kept in the view tag for reuse.
    	 */
    	toggleViewHolder(View view) {		
    		btn_switch = (ToggleButton) view.findViewById(R.id.btn_switch);
    		tv_1 = (TextView) view.findViewById(R.id.tv_1);
    		tv_1.setText("Enable");
    	}
	}	
	
    private class nameViewHolder {  
    	TextView tv_1;
    	TextView tv_2;

    	/**
    	 * Labels the name row; tv_2 holds the device name set in getView.
    	 */
    	nameViewHolder(View view) {		
    		tv_1 = (TextView) view.findViewById(R.id.tv_1);
    		tv_2 = (TextView) view.findViewById(R.id.tv_2);
    		tv_1.setText("Name");
    	}
	}
}
