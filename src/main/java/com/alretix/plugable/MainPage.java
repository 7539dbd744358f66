/*
 * Shows and controls one outlet device, chosen by the "device addr" extra, by reading its row and
 * timers through the ContentResolver and keeping the toggle buttons in step with them. Button
 * clicks write new values to the provider and then broadcast a "SendCommand" intent carrying an
 * "<addr>/<field>/o_update" Uri. Incoming "data updated" broadcasts are matched against the URI
 * patterns registered in the static block and redraw only the affected widgets. setModeString
 * works out each outlet's mode from nfc_enable, the timers' enable flags and product_id. The
 * product_id read in onCreate picks the layout and decides which views exist, so later code
 * null-checks the views that only product 2 has.
 */
package com.alretix.plugable;

import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.alretix.plugable.PTDeviceProvider.PTDBConstants;
import com.alretix.plugable.PTDeviceProvider.PTDevicesConstants;
import com.powertech.plugable.R;

/**
 * Implements the two provider constant interfaces so that DB_URI and DB_DEVICE_URI can be used
 * unqualified.
 */
public class MainPage extends Activity implements PTDBConstants, PTDevicesConstants
{
	private static final String TAG = "DetailView";
	/**
	 * Turns all debug logging on or off at compile time.
	 */
	private static final boolean D = true;
	/**
	 * Maps change Uris from the provider to the case numbers used in the receiver's switch. Any
	 * Uri that matches no pattern gets NO_MATCH and is ignored.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	private ContentResolver myContent = null;
	private String currentAddr = null;
	/**
	 * Guards against starting DeviceListActivity more than once, because "device ready" and
	 * "delete" notifications can both arrive for the same device. The flag is never reset.
	 */
	private boolean startingDeviceList = false;

	ToggleButton btn_nfc_Enter;
	LinearLayout layout;
	ToggleButton btn_NFInstant, btn_TimerInstant;
	ToggleButton btn_timer_Enter;
	ToggleButton tv_power_status, tv_timer_status;

	ToggleButton btn_setting;

	ToggleButton iv_ground, iv_protect;
	Button btn;

	static {

		// The '*' in the second segment is the device address, which the receiver compares to
		// currentAddr before it looks up a pattern.
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/nfc_enable/i_update", 0);
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/timers/*/i_update", 1);
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/devices/update/*/timer_outletStatus", 2);
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/device_ready/i_update", 3);
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/protect_status/i_update", 4);
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/ground_status/i_update", 5);
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/i_delete", 6);
		// Codes 1 and 7 both redraw outlet 1 and then outlet 0, so it makes no difference which of
		// the two overlapping timer patterns matches.
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/timers/#/i_update", 7);
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/timer_outletStatus/i_update", 8);
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/nf_outletStatus/i_update", 9);

	}

	/**
	 * Handles provider change notifications and ignores any Uri whose second path segment is not
	 * this page's device address. For example, "PTDeviceCache/AA:BB/ground_status/i_update"
	 * reaches case 5 only while currentAddr is "AA:BB".
	 */
	private BroadcastReceiver controlMessageReceiver = new BroadcastReceiver()
	{

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().equals("data updated"))
			{
				Uri u = intent.getParcelableExtra("Uri");
				// A Uri with fewer than two segments has no address segment, so it is dropped
				// before get(1) can throw.
				if (u == null || u.getPathSegments().size() < 2)
					return;
				String changeAddr = u.getPathSegments().get(1);
				if (changeAddr.equals(currentAddr))
				{
					if (D)
						Log.d(TAG, "Changed Uri ==> " + u);

					// Dumps each path segment with its index, for debugging only.
					int i = 0;
					for (String segment : u.getPathSegments())
					{
						if (D)
							Log.d(TAG, "Path Segment " + i + " ==> " + segment);
						i++;
					}

					switch (uriMatcher.match(u))
					{
						case 0:
							setModeString(0);
							break;

						case 1:
							setModeString(1);
							setModeString(0);
							break;

						case 2:
							// Matched but deliberately left without any UI change.
							break;
						case 3:
							// The device list is opened only if the device's row has device_ready
							// == 0. A missing row just closes this page.
							if (startingDeviceList == false)
							{
								startingDeviceList = true;
								Uri du = Uri.withAppendedPath(DB_URI, changeAddr);
								Cursor dc = myContent.query(du, null, null, null, null);

								// If we cannot find the device in database,
								// the device is not ready
								if (dc.moveToNext() == false)
								{
									dc.close();

									finish();
									break;
								}

								if (dc.getInt(dc.getColumnIndex("device_ready")) == 0)
								{
									if (D)
										Log.d(TAG, "Device" + currentAddr + " Miss!");
									// Open Device List Activity and Not open Device List by
									// backword.

									Intent ii = new Intent(MainPage.this, DeviceListActivity.class);
									// CLEAR_TOP removes the activities above an existing
									// DeviceListActivity, so pressing Back cannot return to this
									// lost device.
									ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(ii);
									finish();
									Toast.makeText(MainPage.this, "This device is lost connection", Toast.LENGTH_SHORT).show();
								}

								dc.close();
							}
							break;
						case 4:
							// Reads protect_status from the device row. updateSurge ignores the
							// value when the layout has no surge indicator.
							Uri du = Uri.withAppendedPath(DB_URI, changeAddr);
							Cursor dc = myContent.query(du, null, null, null, null);

							// If we cannot find the device in database,
							// the device is not ready
							if (dc.getCount() == 0)
							{
								dc.close();
								break;
							}

							dc.moveToNext();

							updateSurge(dc.getInt(dc.getColumnIndex("protect_status")) == 1);

							dc.close();
							break;

						case 5:
							du = Uri.withAppendedPath(DB_URI, changeAddr);
							dc = myContent.query(du, null, null, null, null);

							// If we cannot find the device in database,
							// the device is not ready
							if (dc.getCount() == 0)
							{
								dc.close();
								break;
							}

							dc.moveToNext();

							updateGround(dc.getInt(dc.getColumnIndex("ground_status")) == 1);

							dc.close();
							break;

						case 6:
							if (D)
								Log.d(TAG, "Device remove!");

							if (startingDeviceList == false)
							{
								startingDeviceList = true;
								Intent ii = new Intent(MainPage.this, DeviceListActivity.class);
								ii.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(ii);
								finish();
								Toast.makeText(MainPage.this, "This device is lost connection", Toast.LENGTH_SHORT).show();
							}
							break;

						case 7:
							setModeString(1);
							setModeString(0);
							break;

						case 8:
							Uri du1 = Uri.withAppendedPath(DB_URI, changeAddr);
							Cursor dc1 = myContent.query(du1, null, null, null, null);

							// If we cannot find the device in database,
							// the device is not ready
							if (dc1.getCount() == 0)
							{
								dc1.close();
								break;
							}

							dc1.moveToNext();

							if (tv_timer_status != null)
								tv_timer_status.setChecked(dc1.getInt(dc1.getColumnIndex("timer_outletStatus")) == 1);
							// On product 1 the timer drives the single outlet, so outlet 0's mode
							// is redrawn. Otherwise outlet 1 is redrawn.
							if (dc1.getInt(dc1.getColumnIndex("product_id")) == 1)
								setModeString(0);
							else
								setModeString(1);

							dc1.close();
							break;

						case 9:
							du1 = Uri.withAppendedPath(DB_URI, changeAddr);
							dc1 = myContent.query(du1, null, null, null, null);

							// If we cannot find the device in database,
							// the device is not ready
							if (dc1.getCount() == 0)
							{
								dc1.close();
								break;
							}

							dc1.moveToNext();

							// tv_power_status exists in both layouts, so unlike tv_timer_status it
							// is not null-checked.
							tv_power_status.setChecked(dc1.getInt(dc1.getColumnIndex("nf_outletStatus")) == 1);

							dc1.close();
							break;

					}
				}
			}

		}
	};

	/**
	 * Restricting the broadcast to this package keeps the command inside the app. The receiver of
	 * "SendCommand" sends it on to the device.
	 */
	private void postMessage(Uri u)
	{
		// Broadcast a command for the given Uri
		Intent i = new Intent();
		i.setAction("SendCommand");
		i.setPackage(getPackageName());
		i.putExtra("Uri", u);

		sendBroadcast(i);
	}

	/**
	 * Redraws one outlet's mode label and radio-like buttons. Outlet 0 is the NFC-controlled
	 * outlet and outlet 1 the timer outlet, which exists only on product 2. If the device row is
	 * missing, nothing changes and both cursors are still closed.
	 */
	private void setModeString(int outletNo)
	{
		boolean nfc_status = false;
		boolean timer_status = false;

		Uri u = Uri.withAppendedPath(DB_URI, currentAddr);
		Cursor dc = myContent.query(u, null, null, null, null);

		u = Uri.withAppendedPath(u, "timers/*");
		Cursor tc = myContent.query(u, null, null, null, null);

		if (dc.moveToNext())
		{
			nfc_status = dc.getInt(dc.getColumnIndex("nfc_enable")) == 1;

			while (tc.moveToNext())
			{
				if (tc.getInt(tc.getColumnIndex("enable")) == 1)
					timer_status = true;
			}

			int modeNo = 0;
			switch (outletNo)
			{
				// NFC takes priority over timers, and timers count for outlet 0 only on product 1.
				// For example, nfc_enable = 0, one enabled timer and product_id = 2 give mode 0,
				// "Instant".
				case 0:
					if (nfc_status)
					{
						modeNo = 1;
					}
					else
					{
						if (timer_status)
						{
							if (dc.getInt(dc.getColumnIndex("product_id")) == 1)
								modeNo = 2;
						}
					}
					// Exactly one of the mode buttons ends up checked, so they behave like a radio
					// group. btn_timer_Enter is touched here only for product 1.
					switch (modeNo)
					{
						case 0:
							tv_power_status.setTextOn("Instant");
							tv_power_status.setTextOff("Instant");
							tv_power_status.setText("Instant");
							btn_NFInstant.setChecked(true);
							btn_nfc_Enter.setChecked(false);
							if (dc.getInt(dc.getColumnIndex("product_id")) == 1)
								btn_timer_Enter.setChecked(false);
							break;
						case 1:
							tv_power_status.setTextOn("NFControl");
							tv_power_status.setTextOff("NFControl");
							tv_power_status.setText("NFControl");
							btn_NFInstant.setChecked(false);
							btn_nfc_Enter.setChecked(true);
							if (dc.getInt(dc.getColumnIndex("product_id")) == 1)
								btn_timer_Enter.setChecked(false);
							break;
						case 2:
							tv_power_status.setTextOn("Timer Control");
							tv_power_status.setTextOff("Timer Control");
							tv_power_status.setText("Timer Control");
							btn_NFInstant.setChecked(false);
							btn_nfc_Enter.setChecked(false);
							if (dc.getInt(dc.getColumnIndex("product_id")) == 1)
								btn_timer_Enter.setChecked(true);
							break;

					}
					break;
				case 1:
					// Outlet 1 exists only on product 2, so product 1 leaves it untouched. It can
					// only be Instant (mode 0) or Timer Control (mode 2).
					if (dc.getInt(dc.getColumnIndex("product_id")) == 2)
					{
						if (timer_status)
							modeNo = 2;
						switch (modeNo)
						{
							case 0:
								tv_timer_status.setTextOn("Instant");
								tv_timer_status.setTextOff("Instant");
								tv_timer_status.setText("Instant");
								btn_timer_Enter.setChecked(false);
								btn_TimerInstant.setChecked(true);
								break;
							case 2:
								tv_timer_status.setTextOn("Timer Control");
								tv_timer_status.setTextOff("Timer Control");
								tv_timer_status.setText("Timer Control");
								btn_timer_Enter.setChecked(true);
								btn_TimerInstant.setChecked(false);
								break;
						}
					}
					break;
			}
		}

		dc.close();
		tc.close();
	}

	@Override
	public void onStop()
	{
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// Pairs with registerReceiver in onCreate. Once the activity is destroyed, no further
		// notifications reach it.
		unregisterReceiver(controlMessageReceiver);
		myContent = null;
		currentAddr = null;
	}

	/**
	 * Reloads the whole screen from the provider each time the page becomes visible, for example
	 * after TimerList or Setting returns. If the device row is gone, the widgets keep their
	 * previous state.
	 */
	@Override
	public void onResume()
	{
		super.onResume();

		Uri u = Uri.withAppendedPath(DB_URI, currentAddr);
		Cursor c = myContent.query(u, null, null, null, null);

		if (c.moveToNext() == false)
		{
			c.close();
			return;
		}

		if (tv_timer_status != null)
			tv_timer_status.setChecked(c.getInt(c.getColumnIndex("timer_outletStatus")) == 1);

		tv_power_status.setChecked(c.getInt(c.getColumnIndex("nf_outletStatus")) == 1);

		// Both outlets are redrawn. Outlet 1 is a no-op on product 1.
		setModeString(0);
		setModeString(1);

		updateGround(c.getInt(c.getColumnIndex("ground_status")) == 1);
		updateSurge(c.getInt(c.getColumnIndex("protect_status")) == 1);

		TextView tView = (TextView) findViewById(R.id.titleitem);
		// Marquee ellipsizing needs single-line, horizontally scrolling text that can take focus,
		// otherwise the long name is simply cut off.
		tView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		tView.setSingleLine();
		tView.setHorizontallyScrolling(true);
		tView.setMarqueeRepeatLimit(100);
		tView.setFocusableInTouchMode(true);

		// An empty device name falls back to the fixed title "AppPower".
		if (c.getString(c.getColumnIndex("device_name")).equals("") == false)
			tView.setText(c.getString(c.getColumnIndex("device_name")));
		else
			tView.setText("AppPower");

		c.close();
	}

	private OnClickListener btnBackButtonClicked = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
		}
	};

	/**
	 * Toggles outlet 1's power in Instant mode: 1 becomes 0 and anything else becomes 1. All of
	 * the device's timers are disabled first, so the manual state is not overridden by a timer.
	 */
	private OnClickListener btnTimerInstantClicked = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Cursor dc;
			Uri tu;

			Uri du = Uri.withAppendedPath(DB_URI, currentAddr);
			dc = myContent.query(du, null, null, null, null);
			tu = Uri.withAppendedPath(du, "timers/*");

			if (dc.moveToNext())
			{
				boolean bui = dc.getInt(dc.getColumnIndex("timer_outletStatus")) != 1;

				ContentValues cv = new ContentValues();
				cv.put("enable", 0);
				myContent.update(tu, cv, null, null);

				cv.clear();
				cv.put("timer_outletStatus", bui ? 1 : 0);
				myContent.update(du, cv, null, null);

				// Only the outlet status command is sent. The timer enables changed above are
				// written only to the provider.
				String s = currentAddr + "/" + "timer_outletStatus" + "/" + "o_update";
				postMessage(Uri.withAppendedPath(DB_URI, s));

				setModeString(1);

			}
			dc.close();
		}
	};

	/**
	 * Toggles outlet 0's power and forces NFC control off, which switches the outlet to Instant
	 * mode. On product 1 the timers also drive this outlet, so they are disabled too.
	 */
	private OnClickListener btnNFCInstantButtonClicked = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Cursor dc;
			Uri tu;

			Uri du = Uri.withAppendedPath(DB_URI, currentAddr);
			dc = myContent.query(du, null, null, null, null);
			tu = Uri.withAppendedPath(du, "timers/*");

			if (dc.moveToNext())
			{
				boolean bui = dc.getInt(dc.getColumnIndex("nf_outletStatus")) != 1;

				ContentValues cv = new ContentValues();
				if (dc.getInt(dc.getColumnIndex("product_id")) == 1)
				{
					cv.put("enable", 0);
					myContent.update(tu, cv, null, null);
					cv.clear();
				}
				// nfc_enable and nf_outletStatus are written together in one update of the device
				// row.
				cv.put("nfc_enable", 0);
				cv.put("nf_outletStatus", bui ? 1 : 0);
				myContent.update(du, cv, null, null);

				String s = currentAddr + "/" + "nfc_enable" + "/" + "o_update";
				postMessage(Uri.withAppendedPath(DB_URI, s));

				try
				{
					// Blocks the UI thread for 50 ms between the nfc_enable command and the
					// nf_outletStatus command, so the two broadcasts are sent in that order with a
					// gap between them.
					Thread.sleep(50);
				}
				catch (InterruptedException e)
				{
					e.printStackTrace();
				}

				s = currentAddr + "/" + "nf_outletStatus" + "/" + "o_update";
				postMessage(Uri.withAppendedPath(DB_URI, s));

				setModeString(0);
			}
			dc.close();
		}
	};

	/**
	 * Opens the timer list for this device. Note that the extra key here is "device address", not
	 * the "device addr" key this page reads.
	 */
	private OnClickListener btnTimerEnterButtonClicked = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(MainPage.this, TimerList.class);
			intent.putExtra("device address", currentAddr);

			startActivity(intent);
			// A ToggleButton flips its own checked state before onClick runs. Flipping it back
			// keeps the check mark showing the mode set by setModeString, not the click.
			btn_timer_Enter.setChecked(!btn_timer_Enter.isChecked());
		}
	};

	private OnClickListener btnSettingButtonChagne = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Intent intent = new Intent(MainPage.this, Setting.class);
			intent.putExtra("device address", currentAddr);
			startActivity(intent);
			((ToggleButton) v).setChecked(false);
		}
	};

	/**
	 * Flips nfc_enable (1 becomes 0, anything else becomes 1) without changing the outlet's power.
	 * Timers are cleared first only on product 1, where they compete with NFC for the single
	 * outlet.
	 */
	private OnClickListener btnNFControlButtonClicked = new OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			Cursor pc;
			ContentValues cv;
			Uri tu = Uri.withAppendedPath(Uri.withAppendedPath(DB_URI, currentAddr), "timers/*");
			cv = new ContentValues();

			if (pid == 1)
			{
				cv.put("enable", 0);
				myContent.update(tu, cv, null, null);
				cv.clear();
			}

			pc = myContent.query(Uri.withAppendedPath(DB_URI, currentAddr), null, null, null, null);
			if (pc.moveToNext() == false)
			{
				pc.close();
				return;
			}
			// cv was cleared above, so only nfc_enable is written to the device row.
			cv.put("nfc_enable", pc.getInt(pc.getColumnIndex("nfc_enable")) == 1 ? 0 : 1);
			myContent.update(Uri.withAppendedPath(DB_URI, currentAddr), cv, null, null);

			String s = currentAddr + "/" + "nfc_enable" + "/" + "o_update";
			postMessage(Uri.withAppendedPath(DB_URI, s));

			pc.close();

			setModeString(0);
		}
	};

	/**
	 * product_id of the current device, read once in onCreate. Values 1 and 2 select the layout
	 * and the click behaviour.
	 */
	int pid;

	@Override
	protected void onStart()
	{
		super.onStart();

		// btn_TimerInstant is set to null for product 1, whose layout has no timer outlet.
		if (btn_TimerInstant != null)
		{
			btn_TimerInstant.setOnClickListener(btnTimerInstantClicked);
		}

		btn_nfc_Enter.setOnClickListener(btnNFControlButtonClicked);
		btn_NFInstant.setOnClickListener(btnNFCInstantButtonClicked);
		btn_timer_Enter.setOnClickListener(btnTimerEnterButtonClicked);
		btn_setting.setOnClickListener(btnSettingButtonChagne);
	}

	/**
	 * Product 1 uses grid_layout1 and product 2 uses grid_layout2. Any other pid sets no content
	 * view.
	 */
	private void setMainContentView(int pid)
	{
		switch (pid)
		{
			case 1:
				setContentView(R.layout.grid_layout1);
				break;

			case 2:
				setContentView(R.layout.grid_layout2);
				break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returning false means the options menu is never shown.
		return false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		myContent = getContentResolver();

		// Reads the device address, then looks up its product_id in the device table by MAC_Addr.
		// The first matching row is used.
		currentAddr = (String) getIntent().getExtras().get("device addr");
		Cursor c = myContent.query(DB_DEVICE_URI, null, "MAC_Addr= ?", new String[]
		{ currentAddr }, null);
		c.moveToNext();
		pid = c.getInt(c.getColumnIndex("product_id"));
		c.close();

		// Sends a "V000" command for this device as soon as the page opens.
		String s = currentAddr + "/" + "V000" + "/" + "o_update";
		postMessage(Uri.withAppendedPath(DB_URI, s));

		// requestWindowFeature must come before setContentView, and setFeatureInt with the title
		// layout must come after it, so these three calls must stay in this order.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);

		setMainContentView(pid);

		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.activity_test_title_bar);

		// The add and edit buttons of the shared title bar are hidden on this page.
		Button addBT = (Button) this.findViewById(R.id.addbutton);
		addBT.setVisibility(View.INVISIBLE);

		Button editBT = (Button) this.findViewById(R.id.editButton);
		editBT.setVisibility(View.INVISIBLE);

		// Registered only after the views' layout is chosen. The receiver is unregistered in
		// onDestroy.
		registerReceiver(controlMessageReceiver, new IntentFilter("data updated"));

		if (pid == 1)
		{
			// Product 1 has no ground or surge indicators and no timer outlet. These stay null,
			// and every use of them checks for null.
			iv_protect = null;
			iv_ground = null;
			btn_TimerInstant = null;
			tv_timer_status = null;
			tv_power_status = (ToggleButton) findViewById(R.id.tv_power_status);
			// The status toggles only display state, so they are disabled to ignore touches.
			tv_power_status.setEnabled(false);

			btn_NFInstant = (ToggleButton) findViewById(R.id.btn_power);

			btn_nfc_Enter = (ToggleButton) findViewById(R.id.btn_nfc);
			btn_timer_Enter = (ToggleButton) findViewById(R.id.btn_timer);

			btn_setting = (ToggleButton) findViewById(R.id.btn_setting);
		}
		else
		{
			iv_ground = (ToggleButton) findViewById(R.id.iv_ground);
			iv_protect = (ToggleButton) findViewById(R.id.iv_protect);
			tv_timer_status = (ToggleButton) findViewById(R.id.tv_timer_status);
			tv_power_status = (ToggleButton) findViewById(R.id.tv_power_status);
			tv_timer_status.setEnabled(false);
			tv_power_status.setEnabled(false);

			btn_NFInstant = (ToggleButton) findViewById(R.id.btn_power);

			btn_nfc_Enter = (ToggleButton) findViewById(R.id.btn_nfc);
			btn_timer_Enter = (ToggleButton) findViewById(R.id.btn_timer);
			btn_TimerInstant = (ToggleButton) findViewById(R.id.btn_timer_enable);
			btn_setting = (ToggleButton) findViewById(R.id.btn_setting);

		}
		btn = (Button) this.findViewById(R.id.button1);
		// Opens a help dialog whose layout depends on pid. Any exception from show is logged and
		// the dialog is skipped.
		btn.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				DeviceListDialog helpDialog = new DeviceListDialog();
				helpDialog.dialogTitle = "help-Main";
				if (pid == 1)
					helpDialog.dialogID = R.layout.help_main_socket_;
				else
					helpDialog.dialogID = R.layout.help_main_strip_;

				try
				{
					helpDialog.show(ft, DIALOG_HELP);
				}
				catch (Exception e)
				{
					Log.d(TAG, "jidao Exception " + e);
				}

			}
		});
	}

	/**
	 * Fragment tag under which the help dialog is added.
	 */
	static final String DIALOG_HELP = "DialogHelpMain";

	/**
	 * Does nothing when the layout has no ground indicator, as on product 1.
	 */
	private void updateGround(Boolean flg)
	{
		if (iv_ground != null)
			iv_ground.setChecked(flg);
	}

	/**
	 * Does nothing when the layout has no surge indicator, as on product 1.
	 */
	private void updateSurge(Boolean flg)
	{
		if (iv_protect != null)
			iv_protect.setChecked(flg);
	}

}
