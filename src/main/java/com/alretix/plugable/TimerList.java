/*
 * Lists one device's cached timers through ListViewAdapter, and turns its switch and delete
 * callbacks into provider writes followed by SendCommand broadcasts of the timer URI with o_update
 * or o_delete appended. A receiver registered in onCreate and removed in onDestroy redraws the
 * list whenever a "data updated" broadcast names this device's timers. onResume also redraws,
 * which picks up timers saved by TimerAdd.
 */
package com.alretix.plugable;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.alretix.plugable.PTDeviceProvider.PTDBConstants;
import com.powertech.plugable.R;

/**
 * Timers of the device given as "device address". Enabling, disabling and deleting a timer
 * writes the cache and sends the matching o_update or o_delete command.
 */
public class TimerList extends Activity implements PTDBConstants {
	/**
	 * Read from the intent in onCreate before the adapter is built; the add button's listener only
	 * reads it later, at click time.
	 */
	private String currentAddress;
	private ListViewAdapter adapter;

	private void postMessage(Uri u) {
		Intent i = new Intent();
		i.setAction("SendCommand");
		i.setPackage(getPackageName());
		i.putExtra("Uri", u);
		sendBroadcast(i);
	}

	/** Redraws on every "data updated" for this device's timers. */
	private BroadcastReceiver timerMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Uri u = intent.getParcelableExtra("Uri");
			if (u != null && u.getPathSegments().size() > 2 && u.getPathSegments().get(1).equals(currentAddress)
					&& u.getPathSegments().get(2).equals("timers"))
				adapter.notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.timer_list);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);
		TextView tView = (TextView) findViewById(R.id.titleitem);
		tView.setText("Timer");
		Button b = (Button) findViewById(R.id.editButton);
		b.setVisibility(View.INVISIBLE);
		findViewById(R.id.addbutton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(TimerList.this, TimerAdd.class);
				intent.putExtra("device address", currentAddress);
				startActivity(intent);
			}
		});

		currentAddress = getIntent().getStringExtra("device address");
		adapter = new ListViewAdapter(this, currentAddress);
		adapter.setTimerSwtichEvent(new ListViewAdapter.timerSwitchEvent() {
			@Override
			public void enableButtonListener(View v, boolean enable, int index) {
				// index is the timer_index given by the adapter, so this URI matches TIMERS for a
				// single row.
				Uri u = Uri.withAppendedPath(DB_URI, currentAddress + "/timers/" + index);
				ContentValues cv = new ContentValues();
				cv.put("enable", enable ? 1 : 0);
				// Only the enable column changes; the rest of the timer row is kept.
				getContentResolver().update(u, cv, null, null);
				// Sent after the write, so the receiver reads the new enable value.
				postMessage(Uri.withAppendedPath(u, "o_update"));
			}

			@Override
			public void deleteButtonListener(View v, int index) {
				Uri u = Uri.withAppendedPath(DB_URI, currentAddress + "/timers/" + index);
				getContentResolver().delete(u, null, null);
				postMessage(Uri.withAppendedPath(u, "o_delete"));
				// Deletion redraws at once, while an enable change waits for the "data updated"
				// broadcast or onResume.
				adapter.notifyDataSetChanged();
			}
		});
		((ListView) findViewById(R.id.timerList)).setAdapter(adapter);
		// The filter has no package restriction; it is undone in onDestroy.
		registerReceiver(timerMessageReceiver, new IntentFilter("data updated"));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs each time the screen returns, including after TimerAdd finishes.
		adapter.notifyDataSetChanged();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(timerMessageReceiver);
	}
}
