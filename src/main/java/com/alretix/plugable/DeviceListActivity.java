/*
 * Shows the list of Bluetooth accessories and sends a tapped row to a connection attempt, a PIN
 * prompt or the detail page. onCreate sets up the views, asks for Bluetooth to be turned on,
 * starts and binds the device service, installs the list adapter and registers a receiver for
 * "data updated" broadcasts. It then shows a version splash dialog that a timer removes after
 * three seconds. The list is redrawn on each resume and whenever a broadcast carries a URI that
 * uriMatcher recognises. Refresh taps are throttled by refreshTimeout, which a timer thread sets
 * back after two seconds.
 */
package com.alretix.plugable;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alretix.plugable.PTDeviceProvider.PTDBConstants;
import com.alretix.plugable.PTDeviceService.BluetoothDevicesService;
import com.alretix.plugable.PTDeviceService.IService;
import com.powertech.plugable.R;

import java.util.Timer;
import java.util.TimerTask;

public class DeviceListActivity extends Activity implements	PTDBConstants, DialogInterface.OnDismissListener {
	static final String TAG = "DeviceListActivity";
	static final boolean D = false;
	private Button btn;
	private Button btn_refresh;
	private Dialog logoDialog;

	static final String DIALOG_HELP = "DialogHelp";
	static final String DIALOG_SPLASH = "DialogSplash";
	// create objects for matching URI
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);
	static {
		// Each pattern takes any single path segment in place of "*" and returns its code 0 to 3;
		// any other URI yields NO_MATCH, which the receiver below ignores.
		uriMatcher
				.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/device_ready/i_update", 0);
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/i_delete", 1);
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/i_insert", 2);
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/device_name/o_update", 3);
	}

	/**
	 * Sends a broadcast with no target component; it is only called from the refresh button, which
	 * allows at most one call per two-second window.
	 */
	private void postRefreshMessage() {
		Intent i = new Intent();
		i.setAction("refresh device status");
		sendBroadcast(i);
	}

	Main_ListViewAdapter listViewAdapter;
	ContentResolver DeviceListContent;
	/**
	 * Stays null until onServiceConnected runs, which happens some time after bindService returns,
	 * and becomes null again on disconnect, so every use must check it first.
	 */
	IService mService = null;
	boolean mBound;
	/**
	 * Set to 1 by the splash timer; onResume then removes the splash fragment again and resets it
	 * to 0, because a removal committed by the timer after the activity saved its state throws and
	 * is only logged.
	 */
	int timerResumer = 0;
	/**
	 * True while a refresh may be sent; the refresh handler clears it and a timer thread sets it
	 * back.
	 */
	boolean refreshTimeout = true;
    @Override
    public void onDestroy(){
    	super.onDestroy();
		// Undoes the bind and the receiver registration from onCreate; the service was also
		// started with startService, so unbinding alone does not stop it.
		unbindService(ServiceConn);
		this.unregisterReceiver(devicelistMessageReceiver);
    }
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before setContentView, and setFeatureInt must run after it, or the custom title
		// bar cannot be installed.
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.activity_test_activity01);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,
				R.layout.activity_test_title_bar);
		TextView titleItem = (TextView) findViewById(R.id.titleitem);
		titleItem.setText("Accessories");
		btn_refresh = (Button) findViewById(R.id.Refreshbutton);
		Button btn_edit = (Button) findViewById(R.id.editButton);
		btn_edit.setVisibility(View.INVISIBLE);
		Button btn_add = (Button) findViewById(R.id.addbutton);
		btn_add.setVisibility(View.INVISIBLE);
		btn_refresh.setBackgroundResource(R.drawable.refresh_press);

		btn = (Button) findViewById(R.id.button1);
		// Opens the help layout in a DeviceListDialog; an OutOfMemoryError while showing it is
		// swallowed, so the tap then does nothing.
		btn.setOnClickListener(new Button.OnClickListener() {
			public void onClick(View v) {

				FragmentTransaction ft = getFragmentManager()
						.beginTransaction();
				DeviceListDialog helpDialog = new DeviceListDialog();
				helpDialog.dialogID = R.layout.help_accessories;
				helpDialog.dialogTitle = "help-Accessories";

				try{
					helpDialog.show(ft, DIALOG_HELP);		
				} catch (OutOfMemoryError e) {
					
				}

			}
		});
		
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // Only asks the user to turn Bluetooth on; setup continues whatever the answer.
        if (!mBluetoothAdapter.isEnabled()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivity(enableBtIntent);
        }
		
		// The same intent is started and bound, so the service keeps running after this activity
		// unbinds; the binder arrives later through ServiceConn.
		Intent i = new Intent(this, BluetoothDevicesService.class);
		startService(i);
		bindService(i, ServiceConn, Context.BIND_AUTO_CREATE);
		DeviceListContent = getContentResolver();
		ListView devicelist = (ListView) findViewById(R.id.deviceList);
		devicelist.setSmoothScrollbarEnabled(true);
		listViewAdapter = new Main_ListViewAdapter(this);
		devicelist.setAdapter(listViewAdapter);

		devicelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> a, View v, int position,
					long id) {
				Main_ListViewAdapter.ViewHolder viewHolder = (Main_ListViewAdapter.ViewHolder) v.getTag();
				String text = viewHolder.tx_mac.getText().toString();
				String text1 = "address : ";
				String text2 = "00:00:00:00:00:00";
				// the MAC address follows the "address : " prefix in the row text
				String address = text.substring(text1.length(), text1.length()
						+ text2.length());
				// For example the row text "address : 12:34:56:78:9A:BC" gives substring(10, 27),
				// the 17-character address.
				v.setSelected(false);
				Uri u = Uri.withAppendedPath(DB_URI, address);
				Cursor c = getContentResolver().query(u, null, null, null, null);
				if (c.moveToNext()) {
					// A device whose device_ready is 0 gets a connection request instead of a
					// detail page; a ready device goes through the PIN check only when PIN_enable
					// is 1.
					if (c.getInt(c.getColumnIndex("device_ready")) == 0) {
						try {
							if(mService != null)
								mService.startConnection(c.getString(c
										.getColumnIndex("MAC_Addr")));
						} catch (RemoteException e) {
							e.printStackTrace();
						}
						c.close();
					} else {
						if (c.getInt(c.getColumnIndex("PIN_enable")) == 1) {
							// The cursor stays open here because the dialog's Ok handler reads the
							// PIN from it later and closes it.
							PopupPinCheckDialog(c);
						} else {
							EntryDetailView(c);
							c.close();
						}
					}
				} else {
					c.close();
				}

			}

		});

		registerReceiver(devicelistMessageReceiver, new IntentFilter(
				"data updated"));
		
		// The delay is in seconds, so 3 keeps the splash up for 3000 ms.
		popupLogo(this,3);
	}
	   @Override
	    protected void onStart(){
	    	super.onStart();
			NotificationManager myNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
	        // Clears every notification this app has posted once the list comes to the foreground.
	        myNotificationManager.cancelAll();
			btn_refresh.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// The first tap sends the broadcast and clears the flag; taps in the next 2000
					// ms do nothing until the timer sets it back and cancels its own thread.
					if(refreshTimeout){
						postRefreshMessage();
						refreshTimeout=false;
						final Timer timer = new Timer();
						final TimerTask task1 = new TimerTask() {
							public void run() {
								refreshTimeout=true;
								timer.cancel();
							}
						};
						timer.schedule(task1, 2000);
					}
				}
			});
	    }
	  @Override
	    protected void onStop(){
	    	super.onStop();
	    }
	  @Override
	  protected void onPause(){
		  super.onPause();
	  }

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows so changes made while the activity was hidden show up.
		listViewAdapter.notifyDataSetChanged();
		if(timerResumer==1){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag(DIALOG_SPLASH);
		if (prev != null) {
			ft.remove(prev);
		}

		ft.commit();
		timerResumer=0;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false means no options menu is shown.
		return false;
	}

	private ServiceConnection ServiceConn = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Turns the raw binder into the service's interface proxy, which the row tap handler
			// uses.
			mService = IService.Stub.asInterface(service);
			mBound = true;
		}

		public void onServiceDisconnected(ComponentName className) {
			mService = null;
			mBound = false;
		}
	};

	private BroadcastReceiver devicelistMessageReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context mContext, Intent mIntent) {
			Log.d("DeviceListActivity",
					"orin BroadcastReceiver devicelistMessageRecever head ");
			if (mIntent.getAction().equals("data updated")) {
				Uri uri = mIntent.getParcelableExtra("Uri");
				// All four recognised codes lead to the same full redraw; a URI matching none of
				// them leaves the list as it is.
				switch (uriMatcher.match(uri)) {
				case 0:
					listViewAdapter.notifyDataSetChanged();
					break;
				case 1:
					listViewAdapter.notifyDataSetChanged();
					break;
				case 2:
					listViewAdapter.notifyDataSetChanged();
					break;
				case 3:
					listViewAdapter.notifyDataSetChanged();					
					break;
				default:
				}
			}

		}
	};

	/**
	 * Starts MainPage with the device's address and name as extras; it leaves the cursor open for
	 * the caller to close.
	 */
	private void EntryDetailView(Cursor c) {
		Intent i = new Intent(this, MainPage.class);
		i.putExtra("device addr", c.getString(c.getColumnIndex("MAC_Addr")));
		i.putExtra("device name", c.getString(c.getColumnIndex("device_name")));
		startActivity(i);
	}

	private void PopupPinCheckDialog(final Cursor deviceCursor) {
		LayoutInflater factory = LayoutInflater.from(this);
		final View inputView = factory.inflate(R.layout.pincheck, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so back presses and outside taps cannot close the prompt; only its
		// buttons can.
		builder.setCancelable(false);

		builder.setTitle("Request Pin Code");
		builder.setMessage("Please input:");
		builder.setView(inputView);
		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				EditText te = (EditText) inputView.findViewById(R.id.pinEdit);
				byte[] pincode = deviceCursor.getBlob(deviceCursor
						.getColumnIndex("PIN_code"));
				// Each of the first four stored bytes is printed in decimal and the four are
				// joined, so bytes {1,2,3,4} give "1234", which the typed text must equal exactly.
				String s_pincode = String.format("%d%d%d%d", pincode[0],
						pincode[1], pincode[2], pincode[3]);
				
				try {	
				    
					if (s_pincode.equals(te.getText().toString())) {
						dialog.dismiss();
						EntryDetailView(deviceCursor);
					} else {
						Toast.makeText(DeviceListActivity.this,"PIN Code incorrect !!",Toast.LENGTH_LONG).show();
					}
	
				} catch (Exception e) {
					Log.d("Exception", "Orin [2] " + e.toString());
			
				}
				// The cursor is closed whether or not the PIN matched, after EntryDetailView has
				// read the address and name.
				deviceCursor.close();
			}

		});
		builder.setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						deviceCursor.close();
					}

				});
		builder.setNegativeButton("Cancel", null);
		AlertDialog alertDialog = builder.create();
		// Opens the soft keyboard together with the dialog so the PIN can be typed at once.
		alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		alertDialog.show();
	}
	  /**
	   * Shows the splash layout titled with the app's version name; the title stays null when the
	   * package lookup fails.
	   */
	  private void popupLogo(Context context, int delaytime) {
		  
	    	String appVer=null;
	    	try {
	    		appVer =context.getPackageManager().getPackageInfo(
				this.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
	    	
			FragmentTransaction ft = getFragmentManager().beginTransaction();
			getFragmentManager().findFragmentByTag(
					DIALOG_SPLASH);

			DeviceListDialog helpDialog = new DeviceListDialog();
			helpDialog.dialogID = R.layout.logo;
			helpDialog.dialogTitle = appVer;
			helpDialog.show(ft, DIALOG_SPLASH);
			final Timer timer= new Timer();
			Log.d("DeviceListActivity", "orin time"+timer.toString());
			// removes the splash dialog after the delay
			final TimerTask task = new TimerTask() {
				public void run() {
					// Set before the removal is attempted, so onResume retries the removal even if
					// the commit below throws.
					timerResumer=1;
					timer.cancel();
					// This runs on the timer thread; an exception from the commit, such as one
					// after the activity has saved its state, is logged and the splash is left for
					// onResume.
					try {
						FragmentTransaction ft = getFragmentManager().beginTransaction();
						Fragment prev = getFragmentManager().findFragmentByTag(
								DIALOG_SPLASH);
						if (prev != null) {
							ft.remove(prev);
						}
						ft.commit();
					}  catch (Exception e) {
						Log.d("Exception", "Orin [3] " + e.toString());
				
					}
				}
			};
			
			// delaytime is in seconds; 3 schedules the removal after 3000 ms.
			timer.schedule(task, delaytime*1000);
	    }
	    @Override
		public void onDismiss(DialogInterface dialog) {
			// Listener for DialogInterface dismiss events; it just dismisses the dialog it is
			// given.
			dialog.dismiss();
		}

}
