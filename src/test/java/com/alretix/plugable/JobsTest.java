/*
 * Drives the app's screens and background service under Robolectric against two StandInStrip
 * devices paired through Host. The provider rows, the list views and the command bytes each strip
 * receives are then checked. sync builds the socket (A1, one timer, PIN on) and the strip (A2, two
 * timers), launches DeviceListActivity and waits until both rows are ready; stop ends each run.
 * Helpers read single columns through the provider URIs, wait for commands and click list rows,
 * and every wait is bounded so that a lost event fails the test instead of hanging it.
 */
package com.alretix.plugable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.Time;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.alretix.plugable.PTDeviceProvider.PTDBConstants;
import com.powertech.plugable.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.Host;
import standin.StandInStrip;

/** One test a job of ../shared/SCOPE.md, with two stand-in strips synced through the service. */
@RunWith(RobolectricTestRunner.class)
public class JobsTest implements PTDBConstants {
	/**
	 * These addresses are used both as provider path segments and as the tail of each list row's
	 * tx_mac text.
	 */
	static final String A1 = "00:11:22:33:44:01", A2 = "00:11:22:33:44:02";
	StandInStrip socket, strip;
	ActivityController<DeviceListActivity> listController;
	DeviceListActivity list;

	@Before
	public void sync() {
		// 0x3e sets bits 1 to 5, Monday to Friday in TimerAdd's DAYS layout, and 0xc0 sets bits 6
		// and 7, Saturday and Sunday.
		socket = new StandInStrip(A1, "Plugable Socket", 1).timer(0x3e, 7, 0, 8, 30, true, "Morning");
		socket.pinEnabled = 1;
		strip = new StandInStrip(A2, "Plugable Strip", 2).timer(0xc0, 18, 0, 23, 0, true, "Heater")
				.timer(0, 6, 0, 6, 30, false, "Fan");
		strip.outlet = 1;
		strip.groundSurge = 2;
		Host.pair(socket, strip);
		listController = Host.launch(DeviceListActivity.class, null);
		list = listController.get();
		// Both rows must report device_ready 1 and a non-empty V000 within 20 s.
		assertTrue(Host.await(() -> synced(A1) && synced(A2), 20000));
	}

	@After
	public void stop() {
		Host.stop();
	}

	static Cursor row(String uri) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver()
				.query(Uri.withAppendedPath(DB_URI, uri), null, null, null, null);
		// The caller owns and must close the cursor; on an empty result the cursor is left past
		// the end, so only col guards that case.
		c.moveToNext();
		return c;
	}

	static int col(String uri, String column) {
		try (Cursor c = row(uri)) {
			// A missing row gives -1, which job14 uses to tell that a device's row was deleted.
			return c.getCount() == 0 ? -1 : c.getInt(c.getColumnIndex(column));
		}
	}

	static String str(String uri, String column) {
		try (Cursor c = row(uri)) {
			// Unlike col, this needs the row to exist.
			return c.getString(c.getColumnIndex(column));
		}
	}

	static boolean synced(String addr) {
		// V000 defaults to '', so a non-empty value shows the firmware has been read.
		return col(addr, "device_ready") == 1 && !str(addr, "V000").isEmpty();
	}

	static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	static void clear(StandInStrip s) {
		// The list is cleared under its own lock, so a command recorded before a step cannot
		// satisfy that step's check.
		synchronized (s.received) {
			s.received.clear();
		}
	}

	/** Waits for the strip to receive the command, and gives its data. */
	static byte[] command(StandInStrip s, int cmd) {
		Host.await(() -> s.last(cmd) != null, 5000);
		// After 5 s without the command this returns null, and the caller's indexing then fails
		// the test.
		return s.last(cmd);
	}

	View listRow(String addr) {
		ListView lv = list.findViewById(R.id.deviceList);
		// Waits up to 2 s for every row to be laid out, so the loop below sees all devices.
		Host.await(() -> lv.getChildCount() == lv.getCount(), 2000);
		for (int i = 0; i < lv.getChildCount(); i++)
			if (text(lv.getChildAt(i), R.id.tx_mac).endsWith(addr))
				return lv.getChildAt(i);
		return null;
	}

	void tap(String addr) {
		ListView lv = list.findViewById(R.id.deviceList);
		View v = listRow(addr);
		// The child index is used as the position, which holds because all rows were awaited
		// above.
		lv.performItemClick(v, lv.indexOfChild(v), 0);
		Host.await(() -> true, 0);
	}

	static <T extends Activity> T open(Class<T> cls, String extra, String addr) {
		// setup runs create, start and resume, so the listeners are in place before any click.
		return Robolectric.buildActivity(cls, new Intent().putExtra(extra, addr)).setup().get();
	}

	static void bond(StandInStrip s, int state) {
		// Sent as the system would send a bond change, with the device and its new state.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
				.putExtra(BluetoothDevice.EXTRA_BOND_STATE, state).putExtra(BluetoothDevice.EXTRA_DEVICE, Host.device(s)));
	}

	@Test
	public void job1_listShowsStripsReadyFirstAndRefreshes() {
		assertEquals("1.0", ((DeviceListDialog) list.getFragmentManager().findFragmentByTag("DialogSplash")).dialogTitle);
		list.findViewById(R.id.button1).performClick();
		Host.await(() -> true, 0);
		assertEquals(R.layout.help_accessories,
				((DeviceListDialog) list.getFragmentManager().findFragmentByTag("DialogHelp")).dialogID);
		socket.drop();
		ListView lv = list.findViewById(R.id.deviceList);
		// The disconnected socket must be drawn second, after the ready strip.
		assertTrue(Host.await(() -> lv.getChildCount() == 2
				&& text(lv.getChildAt(1), R.id.tx_status).equals("Disconnected"), 5000));
		View first = lv.getChildAt(0), second = lv.getChildAt(1);
		assertEquals("Plugable Strip", text(first, R.id.tx_devicename));
		assertEquals("Address : " + A2, text(first, R.id.tx_mac));
		assertEquals("Connected", text(first, R.id.tx_status));
		assertEquals(Color.GREEN, ((TextView) first.findViewById(R.id.tx_status)).getCurrentTextColor());
		assertEquals("Plugable Socket", text(second, R.id.tx_devicename));
		assertEquals(Color.RED, ((TextView) second.findViewById(R.id.tx_status)).getCurrentTextColor());

		View refresh = list.findViewById(R.id.Refreshbutton);
		refresh.performClick();
		refresh.performClick();
		// Two taps in a row must send only one "refresh device status" broadcast.
		long sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.filter(i -> "refresh device status".equals(i.getAction())).count();
		assertEquals(1, sent);
		assertTrue(Host.await(() -> synced(A1) && synced(A2) && socket.isConnected(), 10000));

		// A turned screen brings the help back with its layout and title.
		listController.recreate();
		// After recreate the dialog is found again by its tag, with its layout id and title kept.
		DeviceListDialog help = (DeviceListDialog) listController.get().getFragmentManager().findFragmentByTag("DialogHelp");
		assertEquals(R.layout.help_accessories, help.dialogID);
		assertEquals("help-Accessories", help.dialogTitle);
	}

	@Test
	public void job2_handshakeFillsTheCachedRow() {
		// A non-zero id shows the service is running in the foreground with a notification.
		assertTrue(shadowOf(Host.service.get()).getLastForegroundNotificationId() != 0);
		assertEquals("Plugable Strip", str(A2, "device_name"));
		assertEquals(2, col(A2, "product_id"));
		assertEquals(1, col(A2, "nf_outletStatus"));
		assertEquals(0, col(A2, "timer_outletStatus"));
		assertEquals(1, col(A2, "ground_status"));
		assertEquals(0, col(A2, "protect_status"));
		assertEquals(0, col(A2, "PIN_enable"));
		assertEquals(1, col(A1, "PIN_enable"));
		assertEquals("Plug1.05", str(A2, "V000"));
		try (Cursor c = row(A2)) {
			assertArrayEquals(new byte[] { 1, 2, 3, 4 }, c.getBlob(c.getColumnIndex("PIN_code")));
		}
		assertEquals("Heater", str(A2 + "/timers/1", "timer_name"));
		assertEquals(1, col(A2 + "/timers/1", "enable"));
		// (byte) 0xc0 is -64, so the row holds the repeat byte as a signed value.
		assertEquals((byte) 0xc0, col(A2 + "/timers/1", "repeat"));
		assertEquals("Fan", str(A2 + "/timers/2", "timer_name"));
		assertEquals(0, col(A2 + "/timers/2", "enable"));
	}

	@Test
	public void job3_openingAStripAsksForItsPin() {
		tap(A2);
		// A2 has PIN_enable 0, so a tap opens MainPage at once with "device addr".
		Intent opened = shadowOf(list).getNextStartedActivity();
		assertEquals(MainPage.class.getName(), opened.getComponent().getClassName());
		assertEquals(A2, opened.getStringExtra("device addr"));

		tap(A1);
		// A1 has PIN_enable 1, so a tap shows a PIN dialog; a wrong entry gives the toast and
		// starts no activity.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.pinEdit)).setText("4321");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await(() -> true, 0);
		assertEquals("PIN Code incorrect !!", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(list).getNextStartedActivity());

		tap(A1);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.pinEdit)).setText("1234");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.await(() -> true, 0);
		assertEquals(A1, shadowOf(list).getNextStartedActivity().getStringExtra("device addr"));

		// A strip that is not ready is only asked to connect.
		socket.drop();
		assertTrue(Host.await(() -> col(A1, "device_ready") == 0 && listRow(A1) != null
				&& text(listRow(A1), R.id.tx_status).equals("Disconnected"), 5000));
		tap(A1);
		assertNull(shadowOf(list).getNextStartedActivity());
		assertTrue(Host.await(() -> col(A1, "device_ready") == 1 && socket.isConnected(), 5000));
	}

	@Test
	public void job4_mainPageShowsTheStrip() {
		// Cleared before opening, so the command that MainPage sends on create is caught.
		clear(strip);
		MainPage page = open(MainPage.class, "device addr", A2);
		assertEquals("Plugable Strip", text(page.getWindow().getDecorView(), R.id.titleitem));
		assertEquals("Instant", text(page, R.id.tv_power_status));
		assertTrue(((ToggleButton) page.findViewById(R.id.tv_power_status)).isChecked());
		assertEquals("Timer Control", text(page, R.id.tv_timer_status));
		assertTrue(((ToggleButton) page.findViewById(R.id.iv_ground)).isChecked());
		assertFalse(((ToggleButton) page.findViewById(R.id.iv_protect)).isChecked());
		// The V000 posted on create asks the strip for its firmware.
		assertEquals(0, command(strip, 40).length - 1);
	}

	/**
	 * Title text lives in the window's decor view, so lookups go through it rather than the
	 * content view.
	 */
	private static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	@Test
	public void job5_powerOutletInstantSwitchesAndShowsTheReport() {
		MainPage page = open(MainPage.class, "device addr", A2);
		clear(strip);
		page.findViewById(R.id.btn_power).performClick();
		// Byte 0 of command 1 is 0, and the strip's outlet field then reads 0.
		assertEquals(0, command(strip, 1)[0]);
		ToggleButton status = page.findViewById(R.id.tv_power_status);
		assertTrue(Host.await(() -> !status.isChecked(), 5000));
		assertEquals(0, strip.outlet);
	}

	@Test
	public void job6_nfcControlWaitsForTheAck() {
		MainPage page = open(MainPage.class, "device addr", A2);
		clear(strip);
		page.findViewById(R.id.btn_nfc).performClick();
		assertTrue(Host.await(() -> text(page, R.id.tv_power_status).equals("NFControl"), 5000));
		assertEquals(1, command(strip, 12)[0]);
		assertEquals(1, strip.nfcEnabled);
		assertEquals(1, col(A2, "nfc_enable"));

		// A late ack leaves the main thread free, and the command is sent again after 4 s.
		strip.missOn = 12;
		clear(strip);
		long tapped = System.currentTimeMillis();
		page.findViewById(R.id.btn_nfc).performClick();
		Host.await(() -> true, 0);
		// The tap must return within 2 s even though the strip withholds its ack.
		assertTrue(System.currentTimeMillis() - tapped < 2000);
		assertEquals(0, command(strip, 12)[0]);
		strip.missOn = 0;
		// The 8 s limit leaves room for the resend after 4 s once missOn is cleared.
		assertTrue(Host.await(() -> strip.nfcEnabled == 0, 8000));
	}

	@Test
	public void job7_timerOutletInstantDisablesTimers() {
		MainPage page = open(MainPage.class, "device addr", A2);
		clear(strip);
		page.findViewById(R.id.btn_timer_enable).performClick();
		// After command 33 with byte 0 equal to 3, the status reads Instant and timer 1's enable
		// drops to 0.
		assertEquals(3, command(strip, 33)[0]);
		ToggleButton status = page.findViewById(R.id.tv_timer_status);
		assertTrue(Host.await(() -> status.isChecked(), 5000));
		assertEquals("Instant", status.getText().toString());
		assertEquals(0, col(A2 + "/timers/1", "enable"));
		assertEquals(1, strip.timerOutlet);
	}

	@Test
	public void job8_proximitySetsNfcActAndTellsTheStrip() {
		clear(strip);
		strip.rssi(-20);
		assertEquals(1, command(strip, 39)[1]);
		assertEquals(1, col(A2, "nfc_act"));
		clear(strip);
		for (int i = 0; i < 3; i++)
			strip.rssi(-127);
		// Three weak readings already bring a command 39; a fourth must bring one with byte 1
		// equal to 0 and reset nfc_act.
		assertTrue(Host.await(() -> strip.last(39) != null, 3000));
		strip.rssi(-127);
		assertTrue(Host.await(() -> strip.last(39) != null && strip.last(39)[1] == 0, 3000));
		assertEquals(0, col(A2, "nfc_act"));
	}

	@Test
	public void job9_lostStripLeavesMainPage() {
		MainPage page = open(MainPage.class, "device addr", A2);
		strip.drop();
		// Losing the strip must close MainPage within 5 s, return to DeviceListActivity and show
		// the toast.
		assertTrue(Host.await(page::isFinishing, 5000));
		assertEquals(DeviceListActivity.class.getName(),
				shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertEquals("This device is lost connection", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void job10_timerListEnablesAndDeletesTimers() {
		TimerList timers = open(TimerList.class, "device address", A2);
		ListView lv = timers.findViewById(R.id.timerList);
		assertTrue(Host.await(() -> lv.getChildCount() == 2, 2000));
		assertEquals("Heater", text(lv.getChildAt(0), R.id.tx_name));
		// Fan's repeat of 0 is shown as "Never".
		assertEquals("Repeat : Never", text(lv.getChildAt(1), R.id.tx_week));

		clear(strip);
		lv.getChildAt(1).findViewById(R.id.clock_onoff).performClick();
		byte[] update = command(strip, 3);
		// Byte 0 carries the timer_index (2, for Fan) and byte 6 the new enable value.
		assertEquals(2, update[0]);
		assertEquals(1, update[6]);
		assertEquals(1, col(A2 + "/timers/2", "enable"));

		lv.getChildAt(0).findViewById(R.id.btn_delete).performClick();
		// Deleting Heater, timer 1, sends command 25 with {1, 1}; afterwards the cache holds Fan
		// under timers/1 and the strip keeps one timer.
		assertArrayEquals(new byte[] { 1, 1 }, command(strip, 25));
		assertTrue(Host.await(() -> lv.getChildCount() == 1, 2000));
		assertEquals("Fan", text(lv.getChildAt(0), R.id.tx_name));
		assertEquals("Fan", str(A2 + "/timers/1", "timer_name"));
		assertEquals(1, strip.timers.size());
	}

	@Test
	public void job11_addTimerSendsItToTheStrip() {
		// The controller is kept so that the list can be paused and resumed later, which runs
		// onResume's redraw.
		ActivityController<TimerList> tl = Robolectric.buildActivity(TimerList.class,
				new Intent().putExtra("device address", A2)).setup();
		tl.get().findViewById(R.id.addbutton).performClick();
		Intent add = shadowOf(tl.get()).getNextStartedActivity();
		TimerAdd timerAdd = Robolectric.buildActivity(TimerAdd.class, add).setup().get();

		timerAdd.findViewById(R.id.btn_name).performClick();
		Intent nameIntent = shadowOf(timerAdd).getNextStartedActivity();
		TimerNameEdit nameEdit = Robolectric.buildActivity(TimerNameEdit.class, nameIntent).setup().get();
		((EditText) nameEdit.findViewById(R.id.et_name)).setText("Lamp");
		nameEdit.findViewById(R.id.btn_ok).performClick();
		// receiveResult feeds TimerNameEdit's result into TimerAdd.onActivityResult as the system
		// would.
		shadowOf(timerAdd).receiveResult(nameIntent, shadowOf(nameEdit).getResultCode(),
				shadowOf(nameEdit).getResultIntent());

		TimePicker start = timerAdd.findViewById(R.id.tp_start), end = timerAdd.findViewById(R.id.tp_end);
		start.setHour(18);
		start.setMinute(30);
		end.setHour(23);
		end.setMinute(0);
		((CheckBox) timerAdd.findViewById(R.id.cb_mon)).setChecked(true);
		((CheckBox) timerAdd.findViewById(R.id.cb_fri)).setChecked(true);
		clear(strip);
		// With two cached timers Save picks index 3, and Monday plus Friday gives repeat 0x22.
		timerAdd.findViewById(R.id.btn_save).performClick();
		assertTrue(timerAdd.isFinishing());

		byte[] insert = command(strip, 32);
		// The layout is index 3, repeat 0x22, start 18:30 as 0x18 0x30 with decimal digits written
		// as hex digits, end 0x23 0x00, enable 1, then the name.
		assertArrayEquals(new byte[] { 3, 0x22, 0x18, 0x30, 0x23, 0x00, 1, 'L', 'a', 'm', 'p' },
				java.util.Arrays.copyOf(insert, 11));
		tl.pause().resume();
		ListView lv = tl.get().findViewById(R.id.timerList);
		assertTrue(Host.await(() -> lv.getChildCount() == 3, 2000));
		assertEquals("Lamp", text(lv.getChildAt(2), R.id.tx_name));
		assertEquals("Repeat : Mon Fri", text(lv.getChildAt(2), R.id.tx_week));
		// \W allows any single non-word character between the time and PM.
		assertTrue(text(lv.getChildAt(2), R.id.tx_start).matches("Start time : 6:30\\WPM"));
		assertTrue(text(lv.getChildAt(2), R.id.tx_end).matches("End time : 11:00\\WPM"));
	}

	@Test
	public void job12_settingShowsFirmwareAndRenames() {
		Setting setting = open(Setting.class, "device address", A2);
		assertEquals("1.05", text(setting, R.id.tv_4));
		assertEquals("1.0", text(setting, R.id.tv_2));

		// The editor's intent must carry the old name under "namedata".
		assertEquals("Plugable Strip", rename(setting, "Plugable Desk").getStringExtra("namedata"));
		assertEquals("Plugable Desk", new String(command(strip, 23)).trim());
		assertEquals("Plugable Desk", strip.name);
		listController.pause().resume();
		assertTrue(Host.await(() -> text(listRow(A2), R.id.tx_devicename).equals("Plugable Desk"), 2000));

		// A name over the strip's 16 bytes is cut to them.
		rename(setting, "ÄÄÄÄÄÄÄÄ Desk");
		// In UTF-8 each Ä takes two bytes, so the eight of them fill all 16 bytes and " Desk" is
		// cut.
		assertEquals("ÄÄÄÄÄÄÄÄ", new String(command(strip, 23)));
	}

	/** Renames the strip through Setting's name row and TimerNameEdit; gives the editor's intent. */
	private Intent rename(Setting setting, String name) {
		ListView info = setting.findViewById(R.id.list1);
		// Row 0 of list1 is the name row that opens TimerNameEdit.
		info.performItemClick(info.getChildAt(0), 0, 0);
		Intent edit = shadowOf(setting).getNextStartedActivity();
		TimerNameEdit nameEdit = Robolectric.buildActivity(TimerNameEdit.class, edit).setup().get();
		((EditText) nameEdit.findViewById(R.id.et_name)).setText(name);
		nameEdit.findViewById(R.id.btn_ok).performClick();
		// Cleared after the editor closes but before its result arrives, so only the rename's
		// command 23 is counted.
		clear(strip);
		shadowOf(setting).receiveResult(edit, shadowOf(nameEdit).getResultCode(), shadowOf(nameEdit).getResultIntent());
		return edit;
	}

	@Test
	public void job13_pinIsTurnedOnTwiceTypedAndOff() {
		Setting setting = open(Setting.class, "device address", A2);
		ListView pin = setting.findViewById(R.id.list2);
		pin.getChildAt(0).findViewById(R.id.btn_switch).performClick();
		Intent ask = shadowOf(setting).getNextStartedActivity();
		PasswActivity passw = Robolectric.buildActivity(PasswActivity.class, ask).setup().get();
		EditText et = passw.findViewById(R.id.et_password);
		et.setText("5678");
		et.setText("5678");
		clear(strip);
		shadowOf(setting).receiveResult(ask, shadowOf(passw).getResultCode(), shadowOf(passw).getResultIntent());
		assertEquals(1, command(strip, 14)[0]);
		// The PIN digits travel as byte values, so "5678" becomes {5, 6, 7, 8}.
		assertArrayEquals(new byte[] { 5, 6, 7, 8 }, command(strip, 16));
		assertEquals(1, col(A2, "PIN_enable"));

		clear(strip);
		// The switch must show checked before it is tapped off.
		Host.await(() -> ((ToggleButton) pin.getChildAt(0).findViewById(R.id.btn_switch)).isChecked(), 2000);
		pin.getChildAt(0).findViewById(R.id.btn_switch).performClick();
		assertEquals(0, command(strip, 14)[0]);
		assertEquals(0, col(A2, "PIN_enable"));
		assertEquals(0, strip.pinEnabled);
	}

	@Test
	public void job14_newBondIsListedAndRemovedOneIsDeleted() {
		StandInStrip added = new StandInStrip("00:11:22:33:44:03", "Plugable Hall", 1);
		Host.pair(added);
		bond(added, BluetoothDevice.BOND_BONDED);
		assertTrue(Host.await(() -> synced(added.address) && listRow(added.address) != null
				&& text(listRow(added.address), R.id.tx_status).equals("Connected"), 10000));

		bond(socket, BluetoothDevice.BOND_NONE);
		// BOND_NONE must delete A1's row, so col gives -1, and remove its list row within 5 s.
		assertTrue(Host.await(() -> col(A1, "device_ready") == -1 && listRow(A1) == null, 5000));
	}

	@Test
	public void job14_bluetoothOffStopsAllAndOnReconnects() {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
		// While Bluetooth turns off, both rows must go to not ready and both links must close.
		assertTrue(Host.await(() -> col(A1, "device_ready") == 0 && col(A2, "device_ready") == 0
				&& !socket.isConnected() && !strip.isConnected(), 5000));
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
				.putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
		assertTrue(Host.await(() -> col(A1, "device_ready") == 1 && col(A2, "device_ready") == 1, 10000));
	}

	@Test
	public void job14_linkLostDuringTheHandshakeShowsDisconnected() throws Exception {
		strip.dropOn = 40;
		strip.drop();
		assertTrue(Host.await(() -> col(A2, "device_ready") == 0 && list.mService != null, 5000));
		clear(strip);
		list.mService.startConnection(A2);
		// With dropOn set, the handshake reaches command 40 but the row must stay not ready and
		// show Disconnected.
		assertTrue(Host.await(() -> strip.last(40) != null && col(A2, "device_ready") == 0
				&& text(listRow(A2), R.id.tx_status).equals("Disconnected"), 5000));
	}

	@Test
	public void job15_binderDisconnectsAllAndConnectsOne() throws Exception {
		assertTrue(Host.await(() -> list.mService != null, 2000));
		list.mService.setActionCommand(2);
		// These checks run without waiting, so setActionCommand(2) must clear device_ready before
		// it returns.
		assertEquals(0, col(A1, "device_ready"));
		assertEquals(0, col(A2, "device_ready"));
		assertTrue(Host.await(() -> !socket.isConnected() && !strip.isConnected(), 2000));
		Thread.sleep(100);
		list.mService.startConnection(A2);
		assertTrue(Host.await(() -> col(A2, "device_ready") == 1, 5000));
		// Only the strip named in startConnection comes back; A1 stays not ready.
		assertEquals(0, col(A1, "device_ready"));
	}

	@Test
	public void job16_reportsReachTheRowsAndTheOpenScreen() {
		MainPage page = open(MainPage.class, "device addr", A2);
		strip.reportGroundSurge(1);
		ToggleButton ground = page.findViewById(R.id.iv_ground), surge = page.findViewById(R.id.iv_protect);
		// After reportGroundSurge(1) the ground toggle goes off, the surge toggle on, and
		// protect_status becomes 1.
		assertTrue(Host.await(() -> !ground.isChecked() && surge.isChecked(), 5000));
		assertEquals(1, col(A2, "protect_status"));

		strip.reportTimerEnable(2, 1);
		assertTrue(Host.await(() -> col(A2 + "/timers/2", "enable") == 1, 5000));
		strip.reportTimersCleared();
		// Clearing the timers must zero every enable column and set the timer status to Instant.
		assertTrue(Host.await(() -> col(A2 + "/timers/1", "enable") == 0 && col(A2 + "/timers/2", "enable") == 0
				&& text(page, R.id.tv_timer_status).equals("Instant"), 5000));
	}

	/** The service's byte 23 of command 3: whether the timer's window holds the current time. */
	@Test
	public void timerUpdateTellsWhetherNowIsInTheWindow() {
		Time now = new Time();
		now.setToNow();
		// Time's weekDay is 0 on Sunday, so (weekDay + 6) % 7 puts Monday at 0 and Sunday at 6 to
		// match DAYS. A Wednesday (3) gives 2 << 2 = 0x08 and otherDay 0x10, and Sunday's 0x80
		// wraps to Monday's 0x02.
		int today = 2 << ((now.weekDay + 6) % 7), otherDay = today == 0x80 ? 0x02 : today << 1;
		// The one-hour window is placed in the half of the day that does not hold now, for example
		// 13:00 to 14:00 when it is 9 o'clock.
		int outside = now.hour < 12 ? 13 : 1;
		// A repeat of 0 with an all-day window still reports 1.
		assertEquals(1, inWindow(0, 0, 0, 23, 59, 1));
		assertEquals(0, inWindow(0, outside, 0, outside + 1, 0, 1));
		assertEquals(1, inWindow(today, 0, 0, 23, 59, 1));
		assertEquals(0, inWindow(otherDay, 0, 0, 23, 59, 1));
		// A disabled timer gives the timer outlet's state on product 2.
		assertEquals(0, inWindow(today, 0, 0, 23, 59, 0));
	}

	/** A timer name over 16 bytes is cut to the 16 of commands 3 and 32. */
	@Test
	public void timerNamesOverSixteenBytesAreCut() {
		ContentValues cv = new ContentValues();
		cv.put("timer_name", "Lamp in the hallway");
		Uri u = Uri.withAppendedPath(DB_URI, A2 + "/timers/1");
		RuntimeEnvironment.getApplication().getContentResolver().update(u, cv, null, null);
		// Both commands are sent for the same row, so both must cut the name.
		for (String change : new String[] { "o_update", "o_insert" })
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent("SendCommand")
					.putExtra("Uri", Uri.withAppendedPath(u, change)));
		// Bytes 7 to 22 hold the name: the 19 characters of "Lamp in the hallway" are cut to 16.
		assertEquals("Lamp in the hall", new String(java.util.Arrays.copyOfRange(command(strip, 3), 7, 23)));
		assertEquals("Lamp in the hall", new String(java.util.Arrays.copyOfRange(command(strip, 32), 7, 23)));
	}

	/**
	 * Overwrites A2's timer 1 and sends o_update. start and stop are built from hour and minute as
	 * TimerAdd.millis does, and the result is byte 23 of command 3.
	 */
	private int inWindow(int repeat, int sh, int sm, int eh, int em, int enable) {
		Time t = new Time();
		ContentValues cv = new ContentValues();
		cv.put("repeat", repeat);
		t.hour = sh;
		t.minute = sm;
		cv.put("start", t.toMillis(false));
		t.hour = eh;
		t.minute = em;
		cv.put("stop", t.toMillis(false));
		cv.put("enable", enable);
		Uri u = Uri.withAppendedPath(DB_URI, A2 + "/timers/1");
		RuntimeEnvironment.getApplication().getContentResolver().update(u, cv, null, null);
		clear(strip);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("SendCommand")
				.putExtra("Uri", Uri.withAppendedPath(u, "o_update")));
		return command(strip, 3)[23];
	}
}
