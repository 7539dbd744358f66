/*
 * Builds one new timer for the device named in the starting intent. The name comes back from
 * TimerNameEdit through onActivityResult into btn_name's text. On Save the device's cached timers
 * are counted to pick the next timer_index, the row is inserted through the provider, and a
 * SendCommand broadcast carries the timer's URI with o_insert appended.
 */
package com.alretix.plugable;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.TimePicker;

import com.alretix.plugable.PTDeviceProvider.PTDBConstants;
import com.powertech.plugable.R;

/**
 * New timer for the device given as "device address": name, start and end time, repeat days.
 * Save inserts it as the device's next timer_index and sends its o_insert command.
 */
public class TimerAdd extends Activity implements PTDBConstants {
	/** Monday to Sunday, for bits 1 to 7 of repeat. */
	private static final int[] DAYS = { R.id.cb_mon, R.id.cb_tue, R.id.cb_wed, R.id.cb_thu, R.id.cb_fri,
			R.id.cb_sat, R.id.cb_sun };
	/**
	 * The MAC of the device; every URI on this screen is built from it.
	 */
	private String currentAddress;
	private Button btn_name;

	/**
	 * setPackage keeps the broadcast inside this app, and the receiver reads the target from the
	 * "Uri" extra.
	 */
	private void postMessage(Uri u) {
		Intent i = new Intent();
		i.setAction("SendCommand");
		i.setPackage(getPackageName());
		i.putExtra("Uri", u);
		sendBroadcast(i);
	}

	/** Stored as the service's getAllStatus stores a strip's timers. */
	private static long millis(TimePicker tp) {
		// Only hour and minute come from the picker, and the other fields stay as new Time()
		// leaves them. This is the same construction the test's inWindow uses for start and stop.
		Time t = new Time();
		t.hour = tp.getHour();
		t.minute = tp.getMinute();
		return t.toMillis(false);
	}

	/**
	 * Back leaves RESULT_CANCELED, which is 0, so the name on the button only changes on
	 * TimerNameEdit's OK.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 1 comes from TimerNameEdit with "namedata".
		if (resultCode == 1)
			btn_name.setText(new String(data.getByteArrayExtra("namedata")).trim());
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The custom title must be requested before setContentView; the platform throws if it
		// comes later.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.timer_add);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
		TextView tView = (TextView) findViewById(R.id.titleitem);
		tView.setText("New Timer");
		Button b = (Button) findViewById(R.id.addbutton);
		// The shared title bar has add and edit buttons that this screen does not use.
		b.setVisibility(View.INVISIBLE);
		b = (Button) findViewById(R.id.editButton);
		b.setVisibility(View.INVISIBLE);

		currentAddress = getIntent().getStringExtra("device address");
		final TimePicker tp_start = (TimePicker) findViewById(R.id.tp_start);
		final TimePicker tp_end = (TimePicker) findViewById(R.id.tp_end);
		btn_name = (Button) findViewById(R.id.btn_name);
		btn_name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TimerAdd.this, TimerNameEdit.class);
				intent.putExtra("namedata", btn_name.getText().toString());
				// onActivityResult checks only the result code, not this request code.
				startActivityForResult(intent, 1);
			}
		});
		findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Monday sets bit 1 (2 << 0 = 0x02) and Sunday sets bit 7 (2 << 6 = 0x80), so
				// Monday plus Friday gives 0x02 | 0x20 = 0x22; bit 0 always stays clear.
				int repeat = 0;
				for (int i = 0; i < DAYS.length; i++)
					if (((CheckBox) findViewById(DAYS[i])).isChecked())
						repeat |= 2 << i;
				Cursor c = getContentResolver().query(Uri.withAppendedPath(DB_URI, currentAddress + "/timers/*"),
						null, null, null, null);
				// Indexes start at 1, so a device with two cached timers gets index 3.
				int index = c.getCount() + 1;
				c.close();
				ContentValues cv = new ContentValues();
				cv.put("dev_Addr", currentAddress);
				cv.put("timer_index", index);
				cv.put("timer_name", btn_name.getText().toString());
				cv.put("repeat", repeat);
				cv.put("start", millis(tp_start));
				cv.put("stop", millis(tp_end));
				// A new timer starts enabled.
				cv.put("enable", 1);
				Uri u = Uri.withAppendedPath(DB_URI, currentAddress + "/timers/" + index);
				getContentResolver().insert(u, cv);
				// The broadcast follows the insert, so a receiver that reads the row already finds
				// it.
				postMessage(Uri.withAppendedPath(u, "o_insert"));
				// TimerList's onResume redraws, so the new row appears there once this screen
				// closes.
				finish();
			}
		});
	}
}
