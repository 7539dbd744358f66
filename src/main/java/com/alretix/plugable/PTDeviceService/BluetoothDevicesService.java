/*
 * Keeps RFCOMM links open to bonded devices whose names pass two filters, and mirrors each
 * device's state into a content provider row keyed by its Bluetooth address. Outgoing links are
 * opened by a per-device ConnectThread and incoming ones are accepted by a background server task.
 * Both paths end in connected(), which starts a ConnectedThread that runs a fixed request/reply
 * handshake and then loops, turning framed replies into provider updates. Commands go the other
 * way: a "SendCommand" broadcast carries a provider URI, which is matched to a code, read back
 * from the row and written to the device as a frame. Each device's thread fields live in
 * svcDevices, and that list object is also the lock for them; every provider change is announced
 * with a "data updated" broadcast.
 */
package com.alretix.plugable.PTDeviceService;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.format.Time;
import android.util.Log;

import com.alretix.plugable.PTDeviceProvider.PTDBConstants;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * DB_URI, the base of every provider URI built here, comes from the implemented constants
 * interface.
 */
public class BluetoothDevicesService extends Service implements PTDBConstants {
	private static final String TAG = "PTBluetoothDevicesService";
	private static final boolean D = false;
	private static final boolean E = true;
	private static final boolean I = true;
	/**
	 * A bonded device is tracked only if its name equals BT_DEVICE_NAME exactly or contains
	 * BT_DEVICE_NAME_1. The same test is used in enumeratePairedDevice and in both bond-state
	 * branches of the system receiver.
	 */
	private static final String BT_DEVICE_NAME_1 = "Plugable";
	private static final String BT_DEVICE_NAME = "Monoprice Power";
	/**
	 * These values are kept in SvcDevice.mState. write() sends only while a device is in
	 * STATE_CONNECTED.
	 */
	public static final int STATE_NONE = 0; //
	public static final int STATE_LISTEN = 1; //
	public static final int STATE_CONNECTING = 2; //
	public static final int STATE_CONNECTED = 3; //
	/**
	 * The same service name and UUID serve the listening server socket and every outgoing socket,
	 * so a link can be set up from either side.
	 */
	private static final String NAME_INSECURE = "PTBluetoothServer";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	/**
	 * Both timers are shared by every ConnectedThread. Each scheduling cancels the current Timer
	 * and creates a new one, because a cancelled java.util.Timer accepts no more tasks.
	 */
	Timer inRangetimer = new Timer();
	Timer outRangetimer = new Timer();
	/**
	 * Set once an out-of-range task has been scheduled. A further weak reading while it is set
	 * writes nfc_act 0 at once instead of waiting, and an in-range reading clears it. Like the
	 * timers, it is shared across devices.
	 */
	boolean outRangeCntTimerFlag = false;
	int count = 0;
	/**
	 * Acknowledgement flag for the NFC-enable command. The reader thread sets it to 1 on reply
	 * code 12, and the waiter task polls it and resets it to 0. It is volatile so the polling
	 * thread sees the reader thread's write.
	 */
	volatile int nfcEnable = 0;
	/**
	 * A single worker thread, so NFC acknowledgement waits run one after another and off the
	 * receiver's thread.
	 */
	private final ExecutorService nfcAckWaiter = Executors.newSingleThreadExecutor();
	
	/**
	 * Held by ConnectThread.run for its whole connect-and-retry loop, so only one outgoing
	 * connection attempt runs at a time across all devices.
	 */
	private Object syncToken = new Object();
	
	private BluetoothAdapter btAdapter = null;
	private ContentResolver myContent = null;
	/**
	 * Holds one entry per tracked device, and is also the monitor that guards its entries' thread
	 * fields. onDestroy sets it to null, and findSvcDevice allows for that.
	 */
	private List<SvcDevice> svcDevices = null;

	/**
	 * Maps a command URI to a code from 0 to 10, and that code picks the frame built in the
	 * SendCommand branch. The first * is the device address (path segment 1), and in timer paths
	 * the second * is the timer id (segment 3). For example,
	 * PTDeviceCache/<addr>/PIN_code/o_update gives 5, which sends command 16 with the stored PIN
	 * bytes.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH); 
	static {
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/timer_outletStatus/o_update", 0); 
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/nf_outletStatus/o_update", 1); 
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/nfc_enable/o_update", 2); 
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/device_name/o_update", 3); 
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/PIN_enable/o_update", 4); 
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/PIN_code/o_update", 5); 
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/timers/*/o_update", 6); 
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/timers/*/o_delete", 7); 
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/timers/*/o_insert", 8); 
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/nfc_act/o_update", 9); 
		uriMatcher.addURI("com.alretix.plugable.PTDeviceProvider", "PTDeviceCache/*/V000/o_update", 10); 
	}
	
	/**
	 * The default adapter is fetched once here, and every later adapter call in the service goes
	 * through it.
	 */
	public BluetoothDevicesService() {
		btAdapter = BluetoothAdapter.getDefaultAdapter(); // get local bluetooth adapter
		svcDevices = new ArrayList<SvcDevice>();
	}

	/**
	 * onBind returns this binder. Its methods look devices up by address, and an unknown address
	 * is ignored without error.
	 */
	private IService.Stub mBinder = new IService.Stub() {

		@Override
		public void setCurrentActivity() throws RemoteException {
		}

		@Override
		public void startConnection(String addr) {
			SvcDevice sd = findSvcDevice(addr);
			if (sd != null) {
				connect(sd);
			}
		}

		@Override
		public void stopConnection(String addr) {
			SvcDevice sd = findSvcDevice(addr);
			if (sd != null) {
				disconnect(sd);
			}
		}

		@Override
		public void setActionCommand(int cmd) throws RemoteException {
			// Code 1 starts a connect for every tracked device, and connect skips any that already
			// have a thread. Code 2 disconnects all of them while holding the list lock. Any other
			// value does nothing.
			switch (cmd) {
			case 1:
				for (SvcDevice sd : svcDevices) {
					connect(sd);
				}
				break;

			case 2:
				synchronized (svcDevices) {
					for (SvcDevice sd : svcDevices) {
						disconnect(sd);
					}
					break;
				}
			default:
				break;
			}
		}

		@Override
		public void getDevices() throws RemoteException {
		}

	};
	
	/**
	 * Handles two local actions. "refresh device status" rebuilds the device list from scratch,
	 * and "SendCommand" turns a provider URI into a frame for the device.
	 */
	BroadcastReceiver myContentChangedReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("refresh device status")){
				// All links are torn down before the list is cleared, so no thread is left tied to
				// an entry that is about to vanish. enumeratePairedDevice then re-adds the
				// matching bonded devices and reconnects them.
				stopAllDeviceConnections();
				Log.d(TAG,"trace stopAll");
				
				svcDevices.clear();
				Log.d(TAG,"trace svcDevices ");
				enumeratePairedDevice();
				Log.d(TAG,"trace enumeratePairedDevice ");
				
				
			}
			else if (intent.getAction().equals("SendCommand")){
				// Segment 1 of the command URI is the device address. The device row is read back
				// to get the value that was just written.
				Uri uri = intent.getParcelableExtra("Uri");
			String updateAddress = uri.getPathSegments().get(1);
			ContentResolver content = getContentResolver();
			
			Uri u = Uri.withAppendedPath(DB_URI, updateAddress);
			Cursor c = myContent.query(u, null, null, null, null);
			// Nothing is sent if the address has no row, or if the handshake has not yet set
			// device_ready to 1.
			if (!c.moveToNext()) {
				c.close();
				return;
			}

			if (c.getInt(c.getColumnIndex("device_ready")) == 0){
				c.close();
				return;
			}

			// Each case reads its column and calls setDeviceState with a device command code.
			// setDeviceState itself drops the frame if the device has no connected thread.
			switch (uriMatcher.match(uri)){
			case 0:
				// Only product_id 2 takes this command. A timer_outletStatus of 1 sends 0x3, and
				// any other value sends 0x2, both as command 33.
				if (c.getInt(c.getColumnIndex("product_id")) == 2) {
					byte sw;
					if (c.getInt(c.getColumnIndex("timer_outletStatus")) == 1){
						sw = 0x3;
					} else {
						sw = 0x2;
					}
					setDeviceState(updateAddress, 33, new byte[] { sw });
				}
				break;

			case 1:
				// The stored status is narrowed to a byte and becomes the single data byte of
				// command 1.
				int sw = (byte) c.getInt(c.getColumnIndex("nf_outletStatus"));
				setDeviceState(updateAddress, 1, new byte[] { (byte) sw });
				break;

			case 2:
				sw = c.getInt(c.getColumnIndex("nfc_enable"));
				SvcDevice sd = findSvcDevice(updateAddress);
				if (sd != null) {
									
					// The range counters of the device's connected thread are cleared before the
					// new NFC setting goes out.
					sd.btConnectedThread.outRangeCnt = 0;
					sd.btConnectedThread.inRangeCnt = 0;
					// The setting is copied into a final array so the waiter task can capture it.
					final byte[] nfcSw = new byte[] { (byte) sw };
					// send and wait for the NFC acknowledge off the main thread, one command after the other,
					// resending the command every 4 s, giving up after 12 s
					nfcAckWaiter.execute(new Runnable() {
						public void run() {
							setDeviceState(updateAddress, 12, nfcSw);
							int waitNFCAck = 0;
							int repeatWaitAck = 0;

							// Each pass sleeps 100 ms, so 40 ticks is 4 s and 120 ticks is 12 s.
							// Tracing the counters, resends happen at ticks 40, 80 and 120, and
							// the exit check at tick 120 runs after the third resend. Up to four
							// frames therefore go out before the wait gives up.
							while (nfcEnable == 0) {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
								waitNFCAck++;
								repeatWaitAck++;
								if (waitNFCAck >= 40) {
									setDeviceState(updateAddress, 12, nfcSw);
									waitNFCAck = 0;
								}
								if (repeatWaitAck >= 120) {
									break;
								}
							}
							// The flag is reset whether the acknowledgement came or the wait timed
							// out, so the next queued wait starts from 0.
							nfcEnable = 0;
						}
					});
				}
				break;
				
			case 3:
				// The name bytes, taken in the platform default charset, are copied into a
				// zero-filled 16-byte field. Longer names are cut at 16 bytes and shorter ones are
				// padded with zeros, then sent as command 23.
				byte[] nameBuff = c.getString(c.getColumnIndex("device_name")).getBytes();
				byte[] output = new byte[16];
				System.arraycopy(nameBuff, 0, output, 0, Math.min(nameBuff.length, output.length));
				setDeviceState(updateAddress, 23, output);
				break;
				
			case 4:
				// The PIN_enable column is sent as one byte with command 14.
				byte[] flag = new byte[1];
				flag[0] = (byte) c.getInt(c.getColumnIndex("PIN_enable"));
				setDeviceState(updateAddress, 14, flag);
				break;
				
			case 5:
				// The stored PIN blob is sent unchanged with command 16, and its length sets the
				// frame length.
				byte[] pinbuffer = c.getBlob(c.getColumnIndex("PIN_code"));
				setDeviceState(updateAddress, 16, pinbuffer);
				break;
				
			case 6:
				// lu selects the timer named by segment 3. du selects the device row, which
				// supplies the outlet status when the timer is disabled.
				Uri lu = Uri.withAppendedPath(DB_URI, updateAddress + "/timers/" + uri.getPathSegments().get(3));
				Uri du = Uri.withAppendedPath(DB_URI, updateAddress);
				Cursor lc = content.query(lu, null, null, null, null);
				Cursor dc = content.query(du, null, null, null, null);
				lc.moveToNext();
				dc.moveToNext();
				
				// curTime keeps only the weekday and time of day taken from now. Its milliseconds
				// are compared with the stored start and stop.
				Time t = new Time();
				t.setToNow();
				Time curTime = new Time();
				curTime.weekDay = t.weekDay;
				curTime.hour = t.hour;
				curTime.minute = t.minute;
				curTime.second = t.second;
				Time startTime = new Time();
				Time endTime = new Time();
				startTime.set(lc.getInt(lc.getColumnIndex("start")));
				endTime.set(lc.getInt(lc.getColumnIndex("stop")));
				int setupstTms = (int)startTime.toMillis(true);
				int setupedTms = (int)endTime.toMillis(true);
				// A start later than the stop means the window runs past midnight, so one day
				// (86,400,000 ms) is added to the end. For example, 22:00 to 02:00 becomes 22:00
				// to 26:00.
				if (setupstTms > setupedTms) {
					setupedTms += 86400000;
				}

				// This is the bit for today's weekday. Monday (1) gives 2 and Saturday (6) gives
				// 64. Sunday is mapped to 7 and gives 128, which the byte cast stores as -128. The
				// bits match the layout of the repeat mask.
				byte week = (byte) Math.pow(2, (t.weekDay == 0)?7:t.weekDay);
				byte repeat = (byte) (lc.getInt(lc.getColumnIndex("repeat")) & 0xff);
				byte bIn;
				// bIn is the last frame byte and tells the device whether the outlet should be on
				// now. For an enabled one-shot timer it is 1 when now falls inside the window. For
				// an enabled repeating timer, today's bit must also be set in repeat. For a
				// disabled timer it copies the outlet status column that product_id selects.
				if (lc.getInt(lc.getColumnIndex("enable")) == 1){
					if (repeat == (byte)0x00) { // Run timer only once
						bIn = (byte) (((curTime.toMillis(true) >= setupstTms) && (curTime.toMillis(true) < setupedTms))?1:0);
					} else {
						bIn = (byte) (((repeat & week)!=0)&&(curTime.toMillis(true)>= setupstTms)&&(curTime.toMillis(true)< setupedTms)?1:0);
					}
				} else { // restore towards products outlet status
					if (dc.getInt(dc.getColumnIndex("product_id")) == 1) {
						bIn = (byte) ((dc.getInt(dc.getColumnIndex("nf_outletStatus")) == 1)?1:0);
					} else {
						bIn = (byte) ((dc.getInt(dc.getColumnIndex("timer_outletStatus")) == 1)?1:0);
					}
				}
				byte[] nametemp = lc.getString(lc.getColumnIndex("timer_name")).getBytes();
				byte[] nameBuf = new byte[16];
				System.arraycopy(nametemp, 0, nameBuf, 0, Math.min(nametemp.length, nameBuf.length));
				
				// The timer payload is 24 bytes: index, repeat mask, start hour and minute in BCD,
				// stop hour and minute in BCD, enable flag, 16 name bytes at 7 to 22, and bIn at
				// 23. For example, a start of 07:30 is sent as 0x07, 0x30. getAllStatus parses the
				// first 23 bytes of this layout back.
				byte[] od = new byte[24];

				od[0] = (byte) lc.getInt(lc.getColumnIndex("timer_index"));
				od[1] = (byte) lc.getInt(lc.getColumnIndex("repeat"));
				od[2] = asc_to_bcd((byte)startTime.hour);
				od[3] = asc_to_bcd((byte)startTime.minute);
				od[4] = asc_to_bcd((byte)endTime.hour);
				od[5] = asc_to_bcd((byte)endTime.minute);
				od[6] = (byte) (lc.getInt(lc.getColumnIndex("enable")));
				od[7] = nameBuf[0];
				od[8] = nameBuf[1];
				od[9] = nameBuf[2];
				od[10] = nameBuf[3];
				od[11] = nameBuf[4];
				od[12] = nameBuf[5];
				od[13] = nameBuf[6];
				od[14] = nameBuf[7];
				od[15] = nameBuf[8];
				od[16] = nameBuf[9];
				od[17] = nameBuf[10];
				od[18] = nameBuf[11];
				od[19] = nameBuf[12];
				od[20] = nameBuf[13];
				od[21] = nameBuf[14];
				od[22] = nameBuf[15];
				od[23] = bIn;
				
				// The update URI sends the frame as command 3, and the insert URI sends the same
				// layout as command 32.
				setDeviceState(updateAddress, 3, od);
				lc.close();
				dc.close();
				break;
				
			case 7: 
				// Sync timer_index and info with phone app
				lu = Uri.withAppendedPath(DB_URI, updateAddress + "/timers/*");
				// Rows come back in timer_index order and are renumbered 1, 2, 3 through their
				// _id, so the remaining indexes close the gap. For example, indexes 1, 3 and 4
				// left after deleting 2 become 1, 2 and 3.
				lc = content.query(lu, null, null, null, "timer_index ASC");
				int j = 1;
				while(lc.moveToNext()) {
					ContentValues cvs = new ContentValues();
					cvs.put("timer_index", j++);
					cvs.put("dev_Addr", uri.getPathSegments().get(1));
					cvs.put("enable", lc.getInt(lc.getColumnIndex("enable")));
					cvs.put("timer_name", lc.getString(lc.getColumnIndex("timer_name")));
					cvs.put("repeat", lc.getInt(lc.getColumnIndex("repeat")));
					cvs.put("start", lc.getInt(lc.getColumnIndex("start")));
					cvs.put("stop", lc.getInt(lc.getColumnIndex("stop")));
					lu = Uri.withAppendedPath(DB_URI, uri.getPathSegments().get(1) + "/timers/" + '_' + "id" + "/" + lc.getInt(lc.getColumnIndex("_id")));
    			    content.update(lu, cvs, null, null);
				} 
                
                // Deliver delete request to peripheral device to sync timer index between it and phone app
				od = new byte[2];
				// This builds command 25 from the deleted timer's id in segment 3 and the number
				// of timers left. Byte.valueOf throws NumberFormatException unless the id parses
				// to a value from -128 to 127.
				od[0] = Byte.valueOf(uri.getPathSegments().get(3)).byteValue();
				od[1] = (byte) lc.getCount();
				setDeviceState(updateAddress, 25, od);
				// The timers i_update broadcast tells listeners that the renumbering is written.
				lu = Uri.withAppendedPath(DB_URI, uri.getPathSegments().get(1) + "/timers/i_update");
				postMessage(lu);
				lc.close();
				break;

			case 8: // Timer Insert
			    // Unlike the update path, the window test here treats the stored start and stop
			    // values directly as milliseconds. The BCD hour and minute bytes still come from
			    // Time objects set from those values.
			    lu = Uri.withAppendedPath(DB_URI, updateAddress + "/timers/" + uri.getPathSegments().get(3));
				du = Uri.withAppendedPath(DB_URI, updateAddress);
				lc = content.query(lu, null, null, null, null);
				dc = content.query(du, null, null, null, null);
				lc.moveToNext();
				dc.moveToNext();
				
				t = new Time();
				t.setToNow();
				curTime = new Time();
				curTime.weekDay = t.weekDay;
				curTime.hour = t.hour;
				curTime.minute = t.minute;
				curTime.second = t.second;
				startTime = new Time();
				endTime = new Time();
				startTime.set(lc.getInt(lc.getColumnIndex("start")));
				endTime.set(lc.getInt(lc.getColumnIndex("stop")));
				int stTms = lc.getInt(lc.getColumnIndex("start"));
				int edTms = lc.getInt(lc.getColumnIndex("stop"));
				if (stTms > edTms) {
					edTms += 86400000;
				}

				week = (byte) Math.pow(2, (t.weekDay == 0)?7:t.weekDay);
				if (lc.getInt(lc.getColumnIndex("enable")) == 1){
					if (lc.getInt(lc.getColumnIndex("repeat")) == (byte)0x00) { // Run timer only once
						bIn = (byte) (((curTime.toMillis(true) >= stTms) && (curTime.toMillis(true) < edTms))?1:0);
					} else {
						bIn = (byte) (((lc.getInt(lc.getColumnIndex("repeat")) & week)!=0)&&(curTime.toMillis(true)>= stTms)&&(curTime.toMillis(true)< edTms)?1:0);
					}
				} else { // restore towards products outlet status
					if (dc.getInt(dc.getColumnIndex("product_id")) == 1) {
						bIn = (byte) ((dc.getInt(dc.getColumnIndex("nf_outletStatus")) == 1)?1:0);
					} else {
						bIn = (byte) ((dc.getInt(dc.getColumnIndex("timer_outletStatus")) == 1)?1:0);
					}
				}
				nametemp = lc.getString(lc.getColumnIndex("timer_name")).getBytes();
				nameBuf = new byte[16];
				System.arraycopy(nametemp, 0, nameBuf, 0, Math.min(nametemp.length, nameBuf.length));
				
				od = new byte[24];
				od[0] = (byte) lc.getInt(lc.getColumnIndex("timer_index"));
				od[1] = (byte) lc.getInt(lc.getColumnIndex("repeat"));
				od[2] = asc_to_bcd((byte)startTime.hour);
				od[3] = asc_to_bcd((byte)startTime.minute);
				od[4] = asc_to_bcd((byte)endTime.hour);
				od[5] = asc_to_bcd((byte)endTime.minute);
				od[6] = (byte) (lc.getInt(lc.getColumnIndex("enable")));
				od[7] = nameBuf[0];
				od[8] = nameBuf[1];
				od[9] = nameBuf[2];
				od[10] = nameBuf[3];
				od[11] = nameBuf[4];
				od[12] = nameBuf[5];
				od[13] = nameBuf[6];
				od[14] = nameBuf[7];
				od[15] = nameBuf[8];
				od[16] = nameBuf[9];
				od[17] = nameBuf[10];
				od[18] = nameBuf[11];
				od[19] = nameBuf[12];
				od[20] = nameBuf[13];
				od[21] = nameBuf[14];
				od[22] = nameBuf[15];
				od[23] = bIn;
				
				setDeviceState(updateAddress, 32, od);
				lc.close();
				dc.close();
				break;

				case 9:
					// Command 39 leaves byte 0 at 0 and puts nfc_act in byte 1.
					od = new byte[2];
					od[1] = (byte) c.getInt(c.getColumnIndex("nfc_act"));
					setDeviceState(updateAddress, 39, od);
					break;
					
					case 10:
						// With null data, setDeviceState sends its fixed 6-byte frame. Command 40
						// is the same code the connected thread reads back as a firmware version
						// reply.
						setDeviceState(updateAddress, 40, null);
						break;
					}

			// The cursor is closed here on every path that reaches the end of the switch. The
			// early returns above close it themselves.
			c.close();

			}
			
		}
	};
	
	/**
	 * Converts packed BCD to binary. For example, 0x45 gives 4*10+5 = 45. It is used on the hour
	 * and minute bytes received from the device.
	 */
	private byte bcd_to_num(byte num) {
		byte i = (byte) ((num & 0xf0) >> 4);
		byte j = (byte) (num & 0x0f);
		byte r = (byte) (i * 10 + j);
		return r;
	}

	/**
	 * Converts binary to packed BCD for values 0 to 99. Each full ten adds 6 more, so 45 gives
	 * 4*6+45 = 69, which is 0x45.
	 */
	private byte asc_to_bcd(byte decimal) {
		return (byte) ((decimal / 10) * 6 + decimal);
	}
	
	/**
	 * Returns the number of provider rows for the device's address, where 0 means the device has
	 * no record yet.
	 */
	private int dbisContentDevice(BluetoothDevice dev) {
		Uri u = Uri.withAppendedPath(DB_URI, dev.getAddress());
		Cursor c = myContent.query(u, null, null, null, null);
		int cnt = c.getCount();
		c.close();
		return cnt;
	}

	/**
	 * Creates the device row with only its address. The other columns are filled in later by the
	 * handshake.
	 */
	private Uri insertNewRecord(BluetoothDevice dev) {
		ContentValues cv = new ContentValues();

		Uri u = Uri.withAppendedPath(DB_URI, dev.getAddress());
		cv.put("MAC_Addr", dev.getAddress());

		return myContent.insert(u, cv);
	}
	 /**
	  * Deletes the device's row and returns how many rows the provider reports as removed.
	  */
	 private int deleteRecord(BluetoothDevice device) {
         Uri u = Uri.withAppendedPath(DB_URI, device.getAddress());
         int res = myContent.delete(u, null, null);
         return res;
	 }

	private int updateRecord(BluetoothDevice device, ContentValues values) {
		Uri u = Uri.withAppendedPath(DB_URI, device.getAddress());
		return myContent.update(u, values, null, null);
	}
	
    /**
     * A start and end time in milliseconds for one weekday slot, filled by weekDuration.
     */
    public class TimeStEt {
		int startTime;
		int endTime;
	}

	/**
	 * Spreads one timer window over seven slots, one per weekday bit set in flag. A flag of 0
	 * (one-shot) fills only slot 0 with the raw times. Otherwise bits 1 to 7 (masks 2 to 128) map
	 * to days 1 to 7, and each slot is shifted forward by that day's distance from today in whole
	 * days. Unset days keep 0 and 0. For example, on a Wednesday, flag 0x02 (Monday) puts the
	 * window 5 days ahead in slot 0.
	 */
	private TimeStEt[] weekDuration(int flag, int startTime, int endTime) {
		TimeStEt[] slots = new TimeStEt[7];
	
		for (int i = 0; i < 7; i++) {
			slots[i] = new TimeStEt();
		}
		if (flag == 0) {
			slots[0].startTime = startTime;
			slots[0].endTime = endTime;
		} else {
			int j = 2;
			for (int i = 0; i < 7; i++) {
				if ((j & flag) != 0) {
					int weekOffset = weekOffset(i + 1);
					slots[i].startTime = weekOffset * 86400000 + startTime;
					slots[i].endTime = weekOffset * 86400000 + endTime;
				}
				
				j <<= 1;
			}
		}
		return slots;
	}
	
	/**
	 * Returns true as soon as a slot from each array overlaps the other. The interval test is
	 * closed, so windows that merely touch count as overlapping. A slot whose start is 0 is
	 * treated as empty and skipped.
	 */
	private boolean compareRepeart(TimeStEt[] first, TimeStEt[] second) {
		boolean test = false;
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				if ((first[i].startTime != 0 && second[j].startTime != 0) 
						&& (first[i].startTime <= second[j].endTime 
						&& 	first[i].endTime >= second[j].startTime)) {
					test = true;
					return test;
				}
				else
					test = false;
			}
		}
		return test; 
	}

	/**
	 * Counts days forward from today to the given weekday. The argument uses 1 to 7 with 7 for
	 * Sunday, while Time.weekDay uses 0 for Sunday, so the result ranges from 0 to 7. Three
	 * examples on a Friday (5): week 1 gives 1+7-5 = 3, week 5 gives 0, and week 7 gives 2.
	 */
	private int weekOffset(int week) {
		Time mTime = new Time();
		mTime.setToNow();
		int currDayOfWeek = mTime.weekDay;
		int offsetweek;
		
		if (currDayOfWeek <= week) {
			offsetweek = week - currDayOfWeek;
		}
		else {
			offsetweek = week + 7 - currDayOfWeek;
		}
		return offsetweek;
	}
	
	/**
	 * Broadcasts "data updated" with the changed provider URI. The URI's last segment (i_insert,
	 * i_update or i_delete) says what kind of change it was.
	 */
	private void postMessage(Uri uri) {

		Intent i = new Intent();

		i.setAction("data updated");

		i.putExtra("Uri", uri);

		BluetoothDevicesService.this.sendBroadcast(i);
	}

	/**
	 * Same as above with an explicit action. It is used with "SendCommand" to feed a URI back into
	 * this service's own receiver.
	 */
	private void postMessage(String action, Uri uri) {

			Intent i = new Intent();

			i.setAction(action);

			i.putExtra("Uri", uri);

			BluetoothDevicesService.this.sendBroadcast(i);
		
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * START_STICKY asks the system to restart the service after it is killed. Repeated starts do
	 * no double work: startServeThread returns while a server task exists, and connect skips
	 * devices that already have a thread.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		this.enumeratePairedDevice();
		this.startServeThread();

		return START_STICKY;
	}

	/**
	 * The receivers are removed first so no broadcast can start new connections during teardown.
	 * The links, server task and NFC waiter are stopped after that.
	 */
	@Override
	public void onDestroy() {
		unregisterReceiver(systemBTStatusReceiver);
		unregisterReceiver(myContentChangedReceiver);

		stopAll();
		stopServeThread();
		nfcAckWaiter.shutdown();

		svcDevices = null;
		myContent = null;

		super.onDestroy();
	}

	/**
	 * System Bluetooth events drive the bonding, disconnect and adapter on/off handling. The two
	 * local actions are registered as not exported, so only broadcasts from within this app reach
	 * that receiver. A low-importance notification channel is created before startForeground uses
	 * it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		IntentFilter ift = new IntentFilter();
		ift.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		ift.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		ift.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		ift.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		this.registerReceiver(systemBTStatusReceiver, ift);
		
		

		myContent = getContentResolver();
		registerReceiver(myContentChangedReceiver, new IntentFilter("SendCommand"),
				Context.RECEIVER_NOT_EXPORTED);
		
		registerReceiver(
				myContentChangedReceiver, new IntentFilter("refresh device status"),
				Context.RECEIVER_NOT_EXPORTED);
		
		NotificationChannel channel = new NotificationChannel(TAG, "AppPower", NotificationManager.IMPORTANCE_LOW);
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		startForeground(1, new Notification.Builder(this, TAG)
				.setSmallIcon(android.R.drawable.stat_sys_data_bluetooth).setContentTitle("AppPower").build());
	}

	/**
	 * For each bonded device that passes the name filters, this makes sure a list entry exists and
	 * then updates the provider. It creates the row and broadcasts i_insert, or sets device_ready
	 * to match whether a connected thread exists and broadcasts i_update. It then starts a
	 * connect, all under the list lock. When nothing is bonded, only a console message is printed.
	 */
	private void enumeratePairedDevice() {
		// check if at least one BT device is paired
		Set<BluetoothDevice> devices = btAdapter.getBondedDevices();
		if (devices.size() > 0) {
			// Loop through paired devices
			for (BluetoothDevice bd : devices){
				if (bd.getName().contentEquals(BT_DEVICE_NAME) || 
						bd.getName().contains(BT_DEVICE_NAME_1)) {
					synchronized (svcDevices){
						SvcDevice sd = findSvcDevice(bd.getAddress());

						if (sd == null){
							sd = new SvcDevice();
							sd.btdev = bd;
							svcDevices.add(sd);
						}
						if (dbisContentDevice(bd) == 0) {
							insertNewRecord(bd);
							postMessage(Uri.withAppendedPath(DB_URI, bd.getAddress() + "/i_insert"));
						} else {
							ContentValues cv = new ContentValues();
							
							if(sd.btConnectedThread == null){
								cv.put("device_ready", 0);
							} else {
								cv.put("device_ready", 1);
							}
							
							updateRecord(bd, cv);
							postMessage(Uri.withAppendedPath(DB_URI, bd.getAddress() + "/device_ready/i_update"));
						}

						// Start a thread to connect the device
						connect(sd);
					}
				}
			}
		} else {
			System.out.println("還沒有已配對的遠端藍牙設備！");
		}
	}

	/**
	 * Tests whether an address is tracked, under the list lock. Callers that test first and then
	 * call findSvcDevice take the lock twice.
	 */
	private boolean isContains(String Addr) {
		boolean flag = false;

		synchronized (svcDevices) {
			for (SvcDevice d : svcDevices) {
				if (d.btdev.getAddress().equals(Addr)) {
					flag = true;
					break;
				}
			}
		}

		return flag;
	}

	/**
	 * Returns the entry for the address, or null. A null list (after onDestroy) also gives null.
	 */
	private SvcDevice findSvcDevice(String Addr) {
		SvcDevice device = null;

		if (svcDevices != null) {
			synchronized (svcDevices) {
				for (SvcDevice d : svcDevices) {
					if (d.btdev.getAddress().equals(Addr)) {
						device = d;
						break;
					}
				}
			}
		}
		return device;
	}

	/**
	 * Non-null while a server task exists. startServeThread checks it to avoid starting a second
	 * task, and stopServeThread clears it.
	 */
	private AsyncTask ServerThread = null;
	// The local server socket
	private BluetoothServerSocket mmServerSocket = null;

	public void startServeThread() {
		if (ServerThread == null) {
			// onPreExecute runs on the calling thread before doInBackground starts, so the
			// listening socket is in place before accepting begins. If creating it throws,
			// mmServerSocket stays null.
			ServerThread = new AsyncTask<Object, Object, Object>() {
				@Override
				protected void onPreExecute() {
					BluetoothServerSocket tmp = null;
					// Create a new listening ServerSocket
					try {

						tmp = btAdapter
								.listenUsingInsecureRfcommWithServiceRecord(
										NAME_INSECURE, SPP_UUID);

					} catch (IOException e) {
						Log.e(TAG, "Socket listen() failed", e);
					}
					mmServerSocket = tmp;
				}

				@Override
				protected Object doInBackground(Object... objects) {
					BluetoothSocket socket = null;

					// Accepting continues until the adapter is off or accept throws, and closing
					// the server socket in stopServeThread makes accept throw. A socket from a
					// tracked address goes to connected(), which keeps it only if the device has
					// no connected thread yet. A socket from any other address is closed at once.
					while (btAdapter.isEnabled()) {
						try {
							
							socket = mmServerSocket.accept();
							
						} catch (IOException e) {
							Log.e(TAG, "Socket accept() failed", e);
							break;
						}

						if (socket != null) {
							if (isContains(socket.getRemoteDevice().getAddress())) {
								synchronized (svcDevices) {
									SvcDevice sd = findSvcDevice(socket
											.getRemoteDevice().getAddress());

									connected(socket, sd);
								}
							} else {
								try {
									socket.close();
								} catch (IOException e) {
									Log.e(TAG, "close() of accepted socket failed", e);
								}
							}
						}
					}
					Log.i(TAG, "END mAcceptThread");

					// After the loop, the task clears itself through stopServeThread on a separate
					// thread. That leaves ServerThread null, so a later startServeThread, for
					// example on adapter STATE_ON, can build a new server.
					cancelThread.start();

					return null;
				}

				private Thread cancelThread = new Thread(new Runnable() {
					@Override
					public void run() {
						stopServeThread();
					}
				});

				@Override
				protected void onCancelled() {
					try {
						if (mmServerSocket != null)
							mmServerSocket.close();
					} catch (IOException e) {
						Log.e(TAG, "Socket close() of server failed", e);
					}
				}
			};

			ServerThread.execute();
		}
	}

	/**
	 * A second call finds ServerThread null and returns without doing anything.
	 */
	public void stopServeThread() {
		if (ServerThread != null) {
			
			ServerThread.cancel(true);
			// accept() ends on its socket's close, not on the interrupt
			try {
				if (mmServerSocket != null)
					mmServerSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "Socket close() of server failed", e);
			}
			ServerThread = null;
		}
	}

	/**
	 * For each device this cancels both thread kinds, sets STATE_NONE, writes device_ready 0 and
	 * broadcasts i_update. The entries stay in the list. cancel() already clears the field through
	 * connectionFailed or connectionLost, and the explicit null leaves it cleared either way.
	 */
	public void stopAllDeviceConnections(){
		synchronized (svcDevices) {
			for (SvcDevice sd : svcDevices) {
				if (sd.btConnectThread != null) {
					sd.btConnectThread.cancel();
					
					sd.btConnectThread = null;
					
				}

				if (sd.btConnectedThread != null) {
					sd.btConnectedThread.cancel();
					
					sd.btConnectedThread = null;
					
				}

				sd.setState(STATE_NONE); // Reset state to NONE
				
				Uri u = Uri.withAppendedPath(DB_URI, sd.btdev.getAddress());
				ContentValues cv = new ContentValues();
				cv.put("device_ready", 0);
				myContent.update(u, cv, null, null);
				postMessage(Uri.withAppendedPath(DB_URI, sd.btdev.getAddress() +
						"/device_ready/i_update"));
				System.gc();
			}
			
		}
	}
	
	/**
	 * Device links are stopped before the server task.
	 */
	public void stopAll() {
		stopAllDeviceConnections();
		stopServeThread();
	}

	/**
	 * cancel() runs connectionFailed or connectionLost on this same thread. Those re-enter the
	 * held list lock and null the field for a tracked device, so each spin loop ends once cancel
	 * returns. State and device_ready are reset whichever threads existed.
	 */
	public void disconnect(SvcDevice device) {
		synchronized (svcDevices) {
			if (device.btConnectThread != null) {
				device.btConnectThread.cancel();

				while (device.btConnectThread != null) {
				}
			}

			if (device.btConnectedThread != null) {
				device.btConnectedThread.cancel();

				while (device.btConnectedThread != null) {
				}
			}

			device.setState(STATE_NONE); // Reset state to NONE
			ContentValues cv = new ContentValues();
			cv.put("device_ready", 0);
			Uri u = Uri.withAppendedPath(DB_URI, device.btdev.getAddress());
			myContent.update(u, cv, null, null);
			postMessage(Uri.withAppendedPath(DB_URI, device.btdev.getAddress() + 
					"/" + "device_ready" + "/i_update"));
		}
	}	

	/**
	 * An attempt starts only when the device has neither thread, so repeated calls while
	 * connecting or connected do nothing.
	 */
	public void connect(SvcDevice device) {
		synchronized (svcDevices) {
			if (device.btConnectThread == null && device.btConnectedThread == null) {
				device.btConnectThread = new ConnectThread(device.btdev);
				device.btConnectThread.start();

				device.setState(STATE_CONNECTING);
			}
		}
	}

	/**
	 * Both ConnectThread and the server task call this. The first socket wins and any later socket
	 * for the same device is closed, so the check under the lock keeps one ConnectedThread per
	 * device.
	 */
	public void connected(BluetoothSocket socket, SvcDevice device) {
		synchronized (svcDevices) {
			if (device.btConnectedThread == null) {
				device.btConnectedThread = new ConnectedThread(socket);
				device.btConnectedThread.start();

				device.setState(STATE_CONNECTED);
			} else {
				try {
					socket.close();
				} catch (IOException e) {
					Log.e(TAG, "close() of surplus socket failed", e);
				}
			}
		}
	}

	/**
	 * Takes a copy of the connected thread under the service's own monitor, not the list lock, and
	 * then writes outside it. It returns without sending unless the device is in STATE_CONNECTED.
	 */
	public void write(SvcDevice device,byte[] out) {
		// Create temporary object
		ConnectedThread r;
		// Synchronize a copy of the ConnectedThread
		synchronized (this) {
			if (device.mState != STATE_CONNECTED)
				return;
			r = device.btConnectedThread;
		}
		// Perform the write unsynchronized
		r.write(out);
	}

	/**
	 * This acts only while a connect thread is still recorded. A failure reported after the field
	 * was cleared, such as after a successful handover, changes nothing.
	 */
	private void connectionFailed(BluetoothSocket socket) {

		synchronized (svcDevices) {
			SvcDevice sd = findSvcDevice(socket.getRemoteDevice().getAddress());

			if (sd != null && sd.btConnectThread != null) {
				sd.btConnectThread = null;
				
				sd.setState(STATE_NONE);
				ContentValues cv = new ContentValues();
				cv.put("device_ready", 0);
				Uri u = Uri.withAppendedPath(DB_URI, socket.getRemoteDevice().getAddress());
				myContent.update(u, cv, null, null);
				postMessage(Uri.withAppendedPath(DB_URI, socket.getRemoteDevice()
						.getAddress() + "/" + "device_ready" + "/i_update"));
			}
		}
	}

	/**
	 * Clears the connected thread and state if one is recorded. For any tracked device it also
	 * writes device_ready 0 and broadcasts.
	 */
	private void connectionLost(BluetoothSocket socket) {
		synchronized (svcDevices) {
			SvcDevice sd = findSvcDevice(socket.getRemoteDevice().getAddress());

			if (sd != null) {
				if (sd.btConnectedThread != null) {
					sd.btConnectedThread = null;

					sd.setState(STATE_NONE);
				}

				ContentValues cv = new ContentValues();
				cv.put("device_ready", 0);
				updateRecord(socket.getRemoteDevice(), cv);
				postMessage(Uri.withAppendedPath(DB_URI, socket.getRemoteDevice()
						.getAddress() + "/" + "device_ready" + "/i_update"));
			}
		}
	}	
	
	/**
	 * The frame is CC AA, a length byte equal to the total minus 3, the command, 0x01, then the
	 * data. For example, data {0x03} with command 33 gives CC AA 03 21 01 03. Null data gives a
	 * 6-byte frame ending in 0 with length 3. Nothing is sent if the device is untracked or has no
	 * connected thread.
	 */
	private void setDeviceState(String addr, int cmd, byte[] data) {
		SvcDevice sd = findSvcDevice(addr);
		byte[] od;
		
		if (sd != null && sd.btConnectedThread != null) {
			if (data == null) {
			    
				od = new byte[6];
				od[0] = (byte) 0xCC;
				od[1] = (byte) 0xAA;
				od[3] = (byte) (cmd&0xff);
				od[4] = (byte) 0x01;
				od[2] = (byte) ((od.length - 3) & 0xff);
				sd.btConnectedThread.write(od);
			} else {
				od = new byte[5 + data.length];
				od[0] = (byte) 0xCC;
				od[1] = (byte) 0xAA;
				od[2] = (byte) ((od.length - 3) & 0xff);
				od[3] = (byte) (cmd&0xff);
				od[4] = (byte) 0x01;
				System.arraycopy(data, 0, od, 5, data.length);
				sd.btConnectedThread.write(od);
			}
		}
	}
	
	/**
	 * Per-device record: the bonded device, its state constant, and at most one thread of each
	 * kind.
	 */
	private class SvcDevice {
		BluetoothDevice btdev;
		protected int mState;
		ConnectThread btConnectThread;
		ConnectedThread btConnectedThread;

		public void setState(int state) {
			mState = state;
		}
		
		@Override
		protected void finalize() throws Throwable {
			super.finalize();
		}
	}
	
	// SPP protocol connect thread //
	private class ConnectThread extends Thread {
		/**
		 * Not final because run() swaps in a fresh socket on each retry, and cancel() closes
		 * whichever socket is current.
		 */
		private BluetoothSocket mmSocket;
		private final BluetoothDevice mmDevice;
		
		@SuppressLint("NewApi")
		public ConnectThread(BluetoothDevice device) {
			BluetoothSocket tmp = null;
			String address  = device.getAddress();
			// Get a BluetoothDevice object
			mmDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
			// This asks the remote device for its service records. The call starts the lookup and
			// returns without waiting for the result.
			mmDevice.fetchUuidsWithSdp();
			
			try {
				// get a BluetoothSocket to connect with the given BluetoothDevice
				tmp = device.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
			} catch (Exception e) {
				e.printStackTrace();
				Log.e(TAG, "Socket create() failed", e);
			}
			mmSocket = tmp;
		}

		@Override
		public void run() {
			Log.i(TAG, "BEGIN mConnectThread");
			// Always cancel discovery because it will slow down the connection
			setName("ConnectThread" + mmDevice.getAddress());
			btAdapter.cancelDiscovery();
			// Make a connection
			
			int retryCount = 10;
			
			// While holding syncToken, a failed connect is retried up to 10 times. Each retry
			// closes and recreates the socket and waits 100 ms, so there are at most 11 attempts
			// in all.
			synchronized(syncToken) {
				while(true) {
					try {
						if (btAdapter.isEnabled()) {
							this.mmSocket.connect();
						}
						break;
					} catch (IOException ioException) {
						if (retryCount > 0) {
							retryCount--;
							try {
								this.mmSocket.close();
								// get a BluetoothSocket to connect with the given BluetoothDevice
								this.mmSocket = mmDevice.createInsecureRfcommSocketToServiceRecord(SPP_UUID);
							} catch (Exception e) {
								Log.e(TAG, "Socket recreate() failed", e);
							}
							try {
								Thread.sleep(100);
							} catch (Exception sleeperr) {
								
							}
						} else {
							Log.e(TAG, "connect thread " + mmDevice.getAddress() + " connection failure", ioException);
							
							try {
								this.mmSocket.close();
								
							} catch (IOException closeError) {
								Log.e(TAG, "unable to close() "
										+ mmDevice.getAddress() + " socket during connection failure", closeError);
								
							}
							// The cancel runs on another thread. It closes the socket and, through
							// connectionFailed, clears btConnectThread and writes device_ready 0.
							stopThread st = new stopThread(this);
							st.start();
							return;
						}
					}
				}
			}

			// btConnectThread is cleared under the list lock before connected() is called. That
			// lets connect() start a new attempt once the connected thread later ends.
			synchronized (BluetoothDevicesService.this.svcDevices) {
				SvcDevice sd = findSvcDevice(mmDevice.getAddress());
				if (sd != null) {
					sd.btConnectThread = null;

					connected(this.mmSocket, sd);
				}
			}
			
			
		}

		public void cancel() {
			try {
			    mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect " + mmDevice.getAddress() + " socket failed", e);
			}
			connectionFailed(mmSocket);
		}
		
		private class stopThread extends Thread {
			ConnectThread thread;
			
			public stopThread(ConnectThread t) {
				thread = t;
		    }
			
			@Override
			public void run() {
				thread.cancel();
			}
		}
	}

	// SPP protocol connected thread //
	private class ConnectedThread extends Thread {
		private final BluetoothSocket mmSocket;
		private final InputStream mmInStream;
		private final OutputStream mmOutStream;
		/**
		 * Both counters are reset to 0 whenever an NFC-enable command is sent to this device.
		 */
		public int inRangeCnt;
		public int outRangeCnt;

		public ConnectedThread(BluetoothSocket socket){
			// Get the BluetoothSocket input and output streams
			mmSocket = socket;
			InputStream tmpIn = null;
			OutputStream tmpOut = null;
			
			
			try {
				// get InputStream
				tmpIn = socket.getInputStream();
				// get OutputStream
				tmpOut = socket.getOutputStream();

			} catch (IOException e) {
				Log.e(TAG, "temp sockets not created", e);
			}

			mmInStream = tmpIn; 
			mmOutStream = tmpOut;
			inRangeCnt = 0;
			outRangeCnt = 0;
		}	
		
		/**
		 * Schedules, with no delay, a task that writes nfc_act 1. It then feeds the nfc_act URI
		 * back through SendCommand, which sends command 39 to the device.
		 */
		private void inRangeCntTimer(){
			inRangetimer.cancel();
			inRangetimer = new Timer();
			TimerTask task1 = new TimerTask(){
			  @Override
			  public void run() {
				  ContentValues cv = new ContentValues();
				  cv.clear();
				  cv.put("nfc_act", 1);
				  myContent.update(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()), cv, null, null);
				  postMessage("SendCommand", Uri.withAppendedPath(DB_URI,
							mmSocket.getRemoteDevice().getAddress() + "/" + "nfc_act" + "/o_update"));
			  }     
			};
		    inRangetimer.schedule(task1, 0);
		}
		
		/**
		 * Does the same with nfc_act 0 after a 5 s delay. An in-range reading before then cancels
		 * it.
		 */
		private void outRangeCntTimer(){
			outRangetimer.cancel();
			outRangetimer = new Timer();
			TimerTask task1 = new TimerTask(){
			  @Override
			  public void run() {
				  ContentValues cvv = new ContentValues();
				  cvv.clear();
				  cvv.put("nfc_act", 0);
				  myContent.update(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()), cvv, null, null);
				  postMessage("SendCommand", Uri.withAppendedPath(DB_URI,
							mmSocket.getRemoteDevice().getAddress() + "/" + "nfc_act" + "/o_update"));
			  }     
			};
			outRangetimer.schedule(task1, 5000L);
		}
		
		/**
		 * Each handshake step writes one request and blocks reading until its reply arrives. A
		 * failure in any of the first five steps starts killSelf, which closes the socket and
		 * marks the device not ready. getAllStatus is the step that sets device_ready to 1, while
		 * a failed firmware read is only logged.
		 */
		@Override
		public void run(){
			Log.i(TAG, "BEGIN mConnectedThread");
	    	
			// Remote RTC clock sync from Android device.
			try {
				Log.d(TAG, "trace InitRemoteRTC" );
				InitRemoteRTC();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, mmSocket.getRemoteDevice().getAddress() + " set RTC fail!!", e);
				killSelf ks = new killSelf(this);
				ks.start();
				return;
			}
			
			try {
				Log.d(TAG, "trace getDeviceName()" );
				getDeviceName();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, mmSocket.getRemoteDevice().getAddress() + " get device name fail!!", e);
				killSelf ks = new killSelf(this);
				ks.start();
				return;
			}
			
			try {
				Log.d(TAG, "trace getPinCode()" );
			    getPinCode();
			} catch (IOException e2) {
				e2.printStackTrace();
				killSelf ks = new killSelf(this);
				ks.start();
				return;
			}
			
			try {
				Log.d(TAG, "trace getPinStatus()" );
				getPinStatus();
			} catch (IOException e1) {
				e1.printStackTrace();
				killSelf ks = new killSelf(this);
				ks.start();
				return;
			}
			
			try {
				Log.d(TAG, "trace getAllStatus()" );
                getAllStatus();
			} catch (IOException e) {
				e.printStackTrace();
				Log.e(TAG, mmSocket.getRemoteDevice().getAddress() + " get all status fail!!", e);
				killSelf ks = new killSelf(this);
				ks.start();
				return;
			}
			
			Log.d(TAG, "trace getFirmWareVersion()" );
			getFirmwareVersion();
			postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice()
   				 .getAddress() + "/" + "device_ready" + "/i_update"));
			
			byte[] head = new byte[4];
			// read from socket and blocks long till
			// reads data
			while (true) {
				try {
					// Spins until a read returns at least one byte. A header is CC 55, a length
					// byte, then a command byte.
					while (mmInStream.read(head, 0, head.length) <= 0) {
					}
				} catch (IOException e) {
					Log.e(TAG, " Connected thread stop!!", e);
					e.printStackTrace();
					killSelf ks = new killSelf(this);
					ks.start();
					return;
				}
				try {
						if ((head[0] != (byte) 0xCC) || (head[1] != (byte) 0x55)) {
							continue;
						}
						// The length byte counts the command byte plus what follows it, so
						// realdatalen bytes are read after the header. Slot 0 is then overwritten
						// with the command. For example, the hex header CC 55 03 22 followed by 01
						// 01 gives realdatalen 2 and realdata {34, 1}, meaning the timer outlet is
						// on.
						int realdatalen = (head[2] - 1);
						int i;
						byte[] realdata;
						if (realdatalen > 0){
							realdata = new byte[realdatalen];
						} else {
							realdata = new byte[0];
						}

						for (i = 0; i < realdatalen; i++) {
							realdata[i] = (byte) mmInStream.read();
						}

						realdata[0] = head[3];

						switch (realdata[0]) {
						// Code 37 is an RSSI report, and it is ignored unless the handshake has
						// set device_ready to 1.
						case 37: {
							// update database RSSI value
							Cursor c = myContent.query(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()), null, null, null, null);
							c.moveToNext();
							
							if (c.getInt(c.getColumnIndex("device_ready")) != 1) {
								c.close();
								break;
							}
							
							// Smoothing averages the new reading half-and-half with the stored
							// one, and each half of the new reading is truncated toward zero. For
							// example, a reading of -80 with -60 stored gives -40 + -30 = -70,
							// which replaces the stored value.
							int temp = realdata[1];
							int lvalue = c.getInt(c.getColumnIndex("RSSI_value"));
							
	                		lvalue = (int)((int)(temp*0.5) + lvalue*0.5);
	                		
	                		ContentValues cv = new ContentValues();
							cv.put("RSSI_value", lvalue);
							myContent.update(Uri.withAppendedPath(DB_URI, 
						    		mmSocket.getRemoteDevice().getAddress()), cv, null, null);
							
							// Above -70 counts as in range, below -75 as out of range, and -75 to
							// -70 changes nothing. In range cancels any pending out-of-range task
							// and sends nfc_act 1 at once. The first out-of-range reading
							// schedules nfc_act 0 after 5 s, and another one before any in-range
							// reading sends it at once. Both branches apply the same rule.
							if (c.getString(c.getColumnIndex("V000")).equals("V000")) {
								
								if (lvalue > -70) {
									outRangetimer.cancel();
									inRangeCntTimer();
									outRangeCntTimerFlag = false;
								} 
								if (lvalue < -75) {
									inRangetimer.cancel();
									if (!outRangeCntTimerFlag) {
										outRangeCntTimer();
										outRangeCntTimerFlag = true;
									} else {
										cv.clear();
										cv.put("nfc_act", 0);
										myContent.update(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()), cv, null, null);
										postMessage("SendCommand", Uri.withAppendedPath(DB_URI,
												mmSocket.getRemoteDevice().getAddress() + "/" + "nfc_act" + "/o_update"));
									}
								}
							} else {
								if (lvalue > -70) {
									outRangetimer.cancel();
									inRangeCntTimer();
									outRangeCntTimerFlag = false;
								} 
								if (lvalue < -75) {
									inRangetimer.cancel();
									if (!outRangeCntTimerFlag){
										outRangeCntTimer();
										outRangeCntTimerFlag = true;
									} else {
										  cv.clear();
										  cv.put("nfc_act", 0);
										  myContent.update(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress()), cv, null, null);
										  postMessage("SendCommand", Uri.withAppendedPath(DB_URI,
												mmSocket.getRemoteDevice().getAddress() + "/" + "nfc_act" + "/o_update"));
									}
								}
							}
							c.close();
							break;
						}
						// Code 34 is the timer outlet status: byte 1 equal to 1 stores 1, and
						// anything else stores 0.
						case 34: {
							Uri u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
							ContentValues cv = new ContentValues();
							cv.put("timer_outletStatus", realdata[1] == 1 ? 1 : 0);
							myContent.update(u, cv, null, null);
							
							postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress() +
									"/" +"timer_outletStatus" + "/i_update"));
                            break;
						}
						// Code 2 is the non-timer outlet status and follows the same 1-or-0 rule.
						case 2: {
							Uri u = Uri.withAppendedPath(DB_URI, mmSocket
									.getRemoteDevice().getAddress());
							ContentValues cv = new ContentValues();
							cv.put("nf_outletStatus", realdata[1] == 1 ? 1 : 0);
							myContent.update(u, cv, null, null);
							
							postMessage(Uri.withAppendedPath(DB_URI,
									mmSocket.getRemoteDevice().getAddress() + "/" +"nf_outletStatus" +
									"/i_update"));

							break;
						}
						// Code 12 acknowledges an NFC-enable command. The waiter task started from
						// SendCommand stops polling once it sees this.
						case 12: {
                            nfcEnable = 1;
                            break;
						}
						case 35: {
                            //clean all local timer status for syncing with Android APP
							Uri u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
							u = Uri.withAppendedPath(u, "timers/*");
							ContentValues cv = new ContentValues();
							cv.put("enable", 0);
							myContent.update(u, cv, null, null);
							postMessage(Uri.withAppendedPath(u, "i_update"));
                            break;
						}
						// Code 13 is the NFC enable state reported by the device, stored
						// unchanged.
						case 13: {
                            Uri u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
                            ContentValues cv = new ContentValues();
                            cv.put("nfc_enable", Integer.valueOf(realdata[1]));
							myContent.update(u, cv, null, null);
							postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress() +
									"/" + "nfc_enable" + "/i_update"));
                            break;
						}
						
						// Code 22 carries status bits: bit 1 is ground and bit 0 is protection.
						// For example, 0x02 stores ground 1 and protect 0.
						case 22: {
							Uri u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
							ContentValues cv = new ContentValues();
							cv.put("ground_status",  (realdata[1]&2) != 0?1:0);
							cv.put("protect_status",  (realdata[1]&1) != 0?1:0);
							myContent.update(u, cv, null, null);
							
							postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress() +
									"/" + "ground_status" + "/i_update"));
							postMessage(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress() +
									"/" + "protect_status" + "/i_update"));
							break;
						}
						
						// Code 36 sets one timer's enable flag: byte 1 is the timer id and byte 2
						// is the flag.
						case 36: {
							Uri u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
                            u = Uri.withAppendedPath(u, "timers" + '/' + realdata[1]);
                            ContentValues cv = new ContentValues();
                            cv.put("enable", Byte.valueOf(realdata[2]));
							myContent.update(u, cv, null, null);
							postMessage(Uri.withAppendedPath(u, "i_update"));
							break;
						}
						
						// Characters are taken from index 1 up to realdatalen - 3, stopping at the
						// first zero byte. For example, realdatalen 8 reads indexes 1 to 5.
						case 40: {
							// read firmware version
							String dataStringFV = "";
							for (i = 1; i < realdatalen - 2 ; i++) {
							    if (realdata[i] == 0){
							    	break;
							    } 
								dataStringFV += String.format("%c", realdata[i]);
							}
							
						    
							ContentValues cv = new ContentValues();
							cv.put("V000", dataStringFV);
							myContent.update(Uri.withAppendedPath(DB_URI, 
						    		mmSocket.getRemoteDevice().getAddress()), cv, null, null);
							break;
						}
						}
				} catch (IOException e) {
					Log.e(TAG, "disconnected", e);
					killSelf ks = new killSelf(this);
					ks.start();
					break;
				}
			}
		}
		
		/**
		 * Write errors are only logged, and the caller is not told.
		 */
		public void write(byte[] buffer) {
			try {
				mmOutStream.write(buffer);
			} catch (IOException e) {
				Log.e(TAG, "Exception during write", e);
			}
		}

		/**
		 * Closing the socket makes the blocked read in run() throw. connectionLost then marks the
		 * device not ready.
		 */
		public void cancel() {
			try {
				mmSocket.close();
			} catch (IOException e) {
				Log.e(TAG, "close() of connect socket failed", e);
			}

			connectionLost(mmSocket);
		}
		
		/**
		 * Builds a 6-byte request: CC AA 03, the command, 01 and a checksum. The checksum is the
		 * low byte of command + 1, because the third slot is still 0 when summed. For example, 24
		 * gives CC AA 03 18 01 19 in hex.
		 */
		private void writeData(byte cmdName) {
			
			byte[] cmd = new byte[3];
			int sum = 0;

			cmd[0] = cmdName;
			cmd[1] = 0x01;

			for (byte d : cmd)
				sum += d;
			cmd[cmd.length - 1] = (byte)(sum & 0xff);

			byte[] od = new byte[cmd.length + 2 + 1];
			od[0] = (byte) 0xCC;
			od[1] = (byte) 0xAA;
			od[2] = (byte) cmd.length;

			int j = 3;
			for (byte d : cmd)
				od[j++] = d;
			write(od);
		}

		/**
		 * The RTC frame is 12 bytes with length 9 and command 0x09. It carries, each in BCD: year
		 * since 2000, month 1 to 12 (Time months start at 0), day, hour, minute, second, and
		 * weekday with Sunday as 7. For example, 14:05:09 is sent as 0x14 0x05 0x09.
		 */
		private void writeRemoteRTCData(){
			Time t = new Time();
			int weekDay;
			t.setToNow();
			
			weekDay = t.weekDay;
			if(weekDay == 0){
				weekDay = 7;
			}
			
	
			byte[] cmd = new byte[12];
			
			cmd[0] = (byte)0xCC;
			cmd[1] = (byte)0xAA;
			cmd[2] = (byte)(cmd.length - 3);
			cmd[3] = (byte)0x09;
			cmd[4] = (byte)0x01;
			cmd[5] = asc_to_bcd((byte)(t.year - 2000));
			cmd[6] = asc_to_bcd((byte)(t.month + 1));
			cmd[7] = asc_to_bcd((byte)(t.monthDay));
			cmd[8] = asc_to_bcd((byte)(t.hour));
			cmd[9] = asc_to_bcd((byte)(t.minute));
			cmd[10] = asc_to_bcd((byte)(t.second));
			cmd[11] = asc_to_bcd((byte)weekDay);
				
			write(cmd);
		}
		
		/**
		 * Waits for a CC 55 reply with command 0x09. Replies with command 0x25 (RSSI reports) are
		 * passed over, and any other command fails the handshake. Only 4-byte chunks are read.
		 */
		private void InitRemoteRTC() throws IOException{
			writeRemoteRTCData();
			byte[] buf = new byte[4];
			try {
				while (true) {
					if (mmInStream.read(buf, 0, buf.length) > 0) {
						if (buf[0] == (byte) 0xCC && buf[1] == (byte) 0x55) {
							if (buf[3] == (byte) 0x09){
								break;
							} else if (buf[3] != (byte) 0x25) {
								throw new IOException("RTC Initial fail");
							}
						}
					}
				}
			} catch (IOException e) {
				Log.e(TAG, "read data error", e);
				throw e;
			}
		}
		
		/**
		 * After the 4-byte header, one byte is skipped and len bytes are then taken in a single
		 * read. The trimmed text is stored as V000. An IOException just returns, so the handshake
		 * continues.
		 */
		private void getFirmwareVersion() {
			writeData((byte) 40);
			byte[] buf = new byte[4];
			while (true) {
				try {
					
					if (mmInStream.read(buf, 0, buf.length) > 0) {
						if (buf[0] == (byte) 0xCC && buf[1] == (byte) 0x55) {
							if (buf[3] == (byte) 40) {

								int len = (buf[2] - 1) & 0xff;
								byte[] indata = new byte[len];

								@SuppressWarnings("unused")
								byte b = (byte) mmInStream.read();
								mmInStream.read(indata);

								// save firmware version
								String namedata = new String(indata).trim();
								
								
								ContentValues cv = new ContentValues();
								cv.put("V000", namedata);
								updateRecord(mmSocket.getRemoteDevice(), cv);
								break;
							}
						}
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					return;
				}
			}
		}
		
		/**
		 * After the 4-byte header, one byte is skipped and 16 bytes are read. Every byte after the
		 * first zero is forced to zero, slot 16 stays 0, and the trimmed string is stored. As in
		 * the other handshake reads, 0x25 replies are passed over and any other command throws.
		 */
		private void getDeviceName() throws IOException {
			writeData((byte) 24);
			byte[] buf = new byte[4];
			while (true) {
				
					if (mmInStream.read(buf, 0, buf.length) > 0) {
						if (buf[0] == (byte) 0xCC && buf[1] == (byte) 0x55) {
							if (buf[3] == (byte) 24) {
								byte[] indata = new byte[17];
								
								int i;
								boolean hasnullend = false;
								@SuppressWarnings("unused")
								byte b = (byte) mmInStream.read();
								for (i=0; i<indata.length-1; i++) {
									byte v = (byte)mmInStream.read();
									if(hasnullend) {
										//convert everything to null when a stream of x00 
										//is reached (remove trailing x00 patterns)
										indata[i] = (byte)0x00;
									} else {
								    	indata[i] = v;
								    }
									if(v==0x00) {
										hasnullend = true;
									}
								}

								// save device name
								String namedata = new String(indata).trim();
								
								ContentValues cv = new ContentValues();
								cv.put("device_name", namedata);
								updateRecord(mmSocket.getRemoteDevice(), cv);
								break;
							} else if (buf[3] != (byte) 0x25) {
								throw new IOException("get device name fail");
							}
						}
					}
				
			}
		}
		
		/**
		 * The reply has len bytes after the header, and bytes 1 to 4 of them become the 4-byte PIN
		 * blob.
		 */
		private void getPinCode() throws IOException {
			writeData((byte) 17);
			byte[] buf = new byte[4];
			while (true) {
				
					if (mmInStream.read(buf, 0, buf.length) > 0) {
						if (buf[0] == (byte) 0xCC && buf[1] == (byte) 0x55) {
							if (buf[3] == (byte) 17) {
								int len = (buf[2] - 1) & 0xff;

								byte[] indata = new byte[len];
								int i;
								for (i =0; i < indata.length; i++) {
									indata[i] = (byte) mmInStream.read();
								}

								byte[] pin = new byte[4];
								System.arraycopy(indata, 1, pin, 0, pin.length);
											
								ContentValues cv = new ContentValues();
								cv.put("PIN_code", pin);
								updateRecord(mmSocket.getRemoteDevice(), cv);
								break;
							} else if (buf[3] != (byte) 0x25) {
								throw new IOException("get device name fail");
							}
						}
					}
				
			}
		}
		
		/**
		 * PIN_enable is taken from payload byte 1.
		 */
		private void getPinStatus() throws IOException {
			writeData((byte) 15);
			byte[] buf = new byte[4];
			while (true) {
				
					if (mmInStream.read(buf, 0, buf.length) > 0) {
						if (buf[0] == (byte) 0xCC && buf[1] == (byte) 0x55) {
							if (buf[3] == (byte) 15) {

								int len = (buf[2] - 1) & 0xff;
								byte[] indata = new byte[len];
								
								int i;
								for (i = 0; i < indata.length; i++) {
									indata[i] = (byte) mmInStream.read();
								}
											
								ContentValues cv = new ContentValues();
								cv.put("PIN_enable", indata[1]);
								updateRecord(mmSocket.getRemoteDevice(), cv);
								break;
							} else if (buf[3] != (byte) 0x25) {
								throw new IOException("get device name fail");
							}
						}
					}
				
			}
		}
		
		/**
		 * Compares each of the first six timers (cursor positions 0 to 5) with every later row
		 * that has a different index. Each pair is expanded into weekday slots with weekDuration
		 * and tested for overlap with compareRepeart.
		 */
		private void checkTimer() {
			Uri u;
			ContentValues tc = new ContentValues();
			u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
			u = Uri.withAppendedPath(u, "timers" + '/' + "*");
			Cursor cursor = myContent.query(u, null, null, null, null);
			cursor.moveToNext();
			int pos = 0;
			int repeat;
			
			int setupstTms;
			int repeat_current;
			while (pos < 6) {
				if (cursor.moveToPosition(pos)) {
					cursor.moveToPosition(pos);
					int tag_current = cursor.getInt(cursor.getColumnIndex("timer_index"));
					repeat_current = (byte) cursor.getInt(cursor.getColumnIndex("repeat"));
					int stTms_current = cursor.getInt(cursor.getColumnIndex("start"));
					int edTms_current = cursor.getInt(cursor.getColumnIndex("stop"));
					if (stTms_current > edTms_current) {
						edTms_current += 86400000;
					}
					while(cursor.moveToNext()) {
						if (cursor.getInt(cursor.getColumnIndex("timer_index")) != tag_current) {
							repeat = (byte) cursor.getInt(cursor.getColumnIndex("repeat"));
							int stTms = cursor.getInt(cursor.getColumnIndex("start"));
							int edTms = cursor.getInt(cursor.getColumnIndex("stop"));
							if (stTms > edTms) {
								edTms += 86400000;
							}
							
							// First setup timer information.
							setupstTms = stTms_current;
							int setupedTms = edTms_current;
							
							// Then current acquired timer information
							// is compared against the setup timers information.
							compareRepeart(
									weekDuration(repeat_current, setupstTms, setupedTms), 
									weekDuration(repeat, stTms, edTms));
					        if (compareRepeart(
					        		weekDuration(repeat_current, setupstTms, setupedTms), 
					        		weekDuration(repeat, stTms, edTms))) {
					        	tc.put("enable", 0);
					        }
						}
					}
				} 
				pos = pos + 1;
			}
			cursor.close();
		}
		
		/**
		 * For every reply, the header and then len bytes are read before the command is checked,
		 * so 0x25 reports are fully consumed. In reply 18, payload bytes 1 to 5 hold product_id,
		 * nfc_enable, the two outlet statuses and the status bits, and timers start at byte 6.
		 * Existing timer rows are deleted first so the provider matches the device.
		 */
		private void getAllStatus() throws IOException{
			writeData((byte) 18);
			byte[] buf = new byte[4];
			while (true) {
				
					if (mmInStream.read(buf, 0, buf.length) > 0) {
						if (buf[0] == (byte) 0xCC && buf[1] == (byte) 0x55) {
							int len = (buf[2] - 1) & 0xff;
							byte[] indata = new byte[len];

							for (int i = 0; i < len; i++) {
								indata[i] = (byte) mmInStream.read();
							}


							if (buf[3] == (byte) 18) {

								ContentValues cv = new ContentValues();
								// save product_id
								cv.put("product_id", Byte.valueOf(indata[1]));
								// save nfc enable status
								cv.put("nfc_enable", Byte.valueOf(indata[2]));
								// save NF outlet status
								cv.put("nf_outletStatus",  Byte.valueOf(indata[3]));
								// save timer outlet status
								cv.put("timer_outletStatus",  Byte.valueOf(indata[4]));
								
								cv.put("ground_status", (indata[5]&2) != 0?1:0);
								cv.put("protect_status",  (indata[5]&1) != 0?1:0);
								myContent.delete(Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress() + "/timers/*"), null, null);
                                
								// save timer status
								int timerlen;
								
								// The timer area is len - 6 bytes, and if that is not a multiple
								// of 23 the last byte is left out. For example, 53 bytes leaves
								// 47, then 46, which holds 2 timers.
								if ((indata.length - 6) % 23 != 0){
									timerlen = (indata.length - 7);
								} else {
									timerlen = (indata.length - 6);
								}
								
								if (timerlen != 0) {
									int timerset = timerlen / 23;
									byte[] timerdata = new byte[timerlen];
									System.arraycopy(indata, 6, timerdata, 0, timerlen);

									Time t = new Time();
									byte[] namebuf = new byte[17];
									for (int i = 0; i < timerset; i++) {
										ContentValues tcv = new ContentValues();
										// Each 23-byte record holds the index, repeat mask, start
										// hour and minute in BCD, stop hour and minute in BCD, the
										// enable flag and 16 name bytes.
										int tag = timerdata[i*23+0];

										tcv.put("dev_Addr", mmSocket.getRemoteDevice().getAddress());
										tcv.put("timer_index", tag);
										tcv.put("repeat", timerdata[i*23+1]);
										t.hour = bcd_to_num(timerdata[i*23+2]);
										t.minute = bcd_to_num(timerdata[i*23+3]);
										// start and stop are the milliseconds of the reused Time
										// object after only its hour and minute are set from the
										// record.
										tcv.put("start", t.toMillis(false));
										t.hour = bcd_to_num(timerdata[i*23+4]);
										t.minute = bcd_to_num(timerdata[i*23+5]);
										tcv.put("stop", t.toMillis(false));
										tcv.put("enable", timerdata[i*23+6] == 1 ? 1 : 0);
										
										// get timer name
										//Use a trailing null character
										boolean hasNullEnd = false;
										// namebuf is reused across records. Zeroing everything
										// after the first zero keeps the tail of a longer earlier
										// name out, and slot 16 is forced to 0.
										for (int j=0; j<16; j++) {
											namebuf[j] = timerdata[j + 7 + i*23];
											if(namebuf[j]==0x00) hasNullEnd = true;
											if(hasNullEnd)
												namebuf[j]=0x00;
										}
										namebuf[namebuf.length-1] = 0x00;
										tcv.put("timer_name", new String(namebuf).trim());

										Uri u = Uri.withAppendedPath(DB_URI, mmSocket.getRemoteDevice().getAddress());
										u = Uri.withAppendedPath(u, "timers"
												+ '/' + Integer.toString(tag));
										// Updates the timer's row if its index already exists, and
										// inserts it otherwise.
										Cursor c0 = myContent.query(u, null, null, null, null);
										if (c0.getCount() > 0) {
											myContent.update(u, tcv, null, null);
										} else {
											myContent.insert(u, tcv);
										}
										c0.close();
									}
									checkTimer();
								}

								// device_ready 1 is written together with the status values. From
								// then on, SendCommand sends frames to this device.
								cv.put("device_ready", 1);
								updateRecord(mmSocket.getRemoteDevice(), cv);
								break;
							} else if (buf[3] != (byte) 0x25) {
								throw new IOException("get all status fail");
							}
						}
					}
				
			}
		}
		
		/**
		 * Cancels from its own thread, so the ConnectedThread that started it can return from
		 * run() while the socket is closed and the device is marked lost.
		 */
		private class killSelf extends Thread {
			ConnectedThread thread;
			
			public killSelf(ConnectedThread t) {
				thread = t;
		    }
			
			@Override
			public void run() {
				thread.cancel();
			}
		}
	}
	
	/**
	 * Holds one timer's start, end, index, repeat mask, name and enable flag.
	 */
	public class TimeDataSet {
		Time startTime;
		Time endTime;
		int tag;
  		byte repeatflags = 0;
		String name = null;
		boolean enable = false;
    }

	private final BroadcastReceiver systemBTStatusReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Bundle extras = intent.getExtras();

			if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
				// nothing to do on ACL connect
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				// When bonded, a new device that passes the name filters is added and its row is
				// created or marked not ready. A connect is then started.
				int st = extras.getInt(BluetoothDevice.EXTRA_BOND_STATE);
				BluetoothDevice btd = (BluetoothDevice) extras
						.getParcelable(BluetoothDevice.EXTRA_DEVICE);
				if (st == BluetoothDevice.BOND_BONDED) {
					if (!isContains(btd.getAddress())) {
						if (btd.getName().contentEquals(BT_DEVICE_NAME) || 
								btd.getName().contains(BT_DEVICE_NAME_1)){
							SvcDevice d = new SvcDevice();
							d.btdev = btd;

							synchronized (svcDevices) {
								svcDevices.add(d);
								
								if(dbisContentDevice(btd) == 0) {
						    		insertNewRecord(btd);
						    		postMessage(Uri.withAppendedPath(DB_URI, 
						    			    btd.getAddress() + "/i_insert"));
						    	} else {
								 	ContentValues cv = new ContentValues();
	            					cv.put("device_ready", 0);
								 	updateRecord(btd, cv);
								 	postMessage(Uri.withAppendedPath(DB_URI, 
								 			btd.getAddress() + "/" + 
								 			"device_ready" + "/i_update"));
						    	}
								
								connect(d);
							}

						}
					}
				} else if (st == BluetoothDevice.BOND_NONE) {
					// When unbonded, a tracked device that passes the filters is disconnected and
					// removed, its row is deleted and i_delete is broadcast.
					if (isContains(btd.getAddress())) {
						if (btd.getName().contentEquals(BT_DEVICE_NAME) || 
								btd.getName().contains(BT_DEVICE_NAME_1)) {
							synchronized (svcDevices) {
								SvcDevice svcD = findSvcDevice(btd
										.getAddress());

								disconnect(svcD);
								svcDevices.remove(svcD);
								deleteRecord(btd);
								
								postMessage(Uri.withAppendedPath(DB_URI, 
                    				 btd.getAddress() + "/" + "i_delete" ));
							}
						}
					}
				}
			} else if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED
					.equals(action)) {
				int st = extras.getInt(BluetoothAdapter.EXTRA_CONNECTION_STATE);
				BluetoothDevice btd = (BluetoothDevice) extras
						.getParcelable(BluetoothDevice.EXTRA_DEVICE);

				// A link drop reported by the system leads to disconnect, which also clears the
				// device's threads.
				if (isContains(btd.getAddress())) {
					if (st == BluetoothAdapter.STATE_DISCONNECTED) {
						synchronized (svcDevices) {
							SvcDevice sd = findSvcDevice(btd.getAddress());

							disconnect(sd);
						}
					}
				}
			} else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
				int st = extras.getInt(BluetoothAdapter.EXTRA_STATE);
				
				// Turning off stops the links and server and empties the list. STATE_ON restarts
				// the server and rebuilds the list from the bonded devices.
				if(st == BluetoothAdapter.STATE_TURNING_OFF) {
					synchronized (svcDevices) {
						stopAll();
						
						svcDevices.clear();
					}
				} else if (st == BluetoothAdapter.STATE_ON){
					
					
					startServeThread();

					// check if at least one device is paired
					enumeratePairedDevice();
				}
			}
		}
	};
	
	
}
