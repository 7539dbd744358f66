/*
 * Checks the app's data and screen rules under Robolectric, with no strip involved. Helpers write
 * device and timer rows through the content provider, using paths under DB_URI. The tests then
 * read those rows back through each URI form, through the timer list adapter, and through the
 * MainPage and PasswActivity screens. Rows are keyed by address and timer index, so a test that
 * loads a page twice calls forget() in between to start from a clean table.
 */
package com.alretix.plugable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.alretix.plugable.PTDeviceProvider.PTDBConstants;
import com.alretix.plugable.PTDeviceProvider.PTDevicesConstants;
import com.powertech.plugable.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the jobs rest on, through the provider and the screens, without a strip. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest implements PTDBConstants, PTDevicesConstants {
	/**
	 * Two fixed addresses, so that rows of one device can be told apart from rows of the other in
	 * every query.
	 */
	static final String M1 = "00:11:22:33:44:01", M2 = "00:11:22:33:44:02";
	final ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();

	private void device(String mac, int productId, int ready, int nfc) {
		ContentValues cv = new ContentValues();
		cv.put("MAC_Addr", mac);
		cv.put("product_id", productId);
		cv.put("device_ready", ready);
		cv.put("nfc_enable", nfc);
		cr.insert(Uri.withAppendedPath(DB_URI, mac), cv);
	}

	private static long at(int hour, int minute) {
		Time t = new Time();
		t.hour = hour;
		t.minute = minute;
		return t.toMillis(false);
	}

	/**
	 * Every timer gets the same 18:30 to 23:00 span; only the index, name, repeat mask and enable
	 * flag vary.
	 */
	private void timer(String mac, int index, String name, int repeat, int enable) {
		ContentValues cv = new ContentValues();
		cv.put("dev_Addr", mac);
		cv.put("timer_index", index);
		cv.put("timer_name", name);
		cv.put("repeat", repeat);
		cv.put("start", at(18, 30));
		cv.put("stop", at(23, 0));
		cv.put("enable", enable);
		cr.insert(Uri.withAppendedPath(DB_URI, mac + "/timers/" + index), cv);
	}

	private int count(String path) {
		try (Cursor c = cr.query(Uri.withAppendedPath(DB_URI, path), null, null, null, null)) {
			return c.getCount();
		}
	}

	@Test
	public void providerUriForms() {
		device(M1, 1, 0, 0);
		device(M2, 2, 1, 0);
		// The "*" path lists all devices; sorting by device_ready DESC puts M2 (ready 1) ahead of
		// M1 (ready 0).
		try (Cursor c = cr.query(Uri.withAppendedPath(DB_URI, "*"), null, null, null, "device_ready DESC")) {
			assertEquals(2, c.getCount());
			c.moveToFirst();
			assertEquals(M2, c.getString(c.getColumnIndex("MAC_Addr")));
		}
		try (Cursor c = cr.query(Uri.withAppendedPath(DB_URI, M1), null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(1, c.getCount());
			// Columns never written come back as empty strings, not null.
			assertEquals("", c.getString(c.getColumnIndex("device_name")));
			assertEquals("", c.getString(c.getColumnIndex("V000")));
		}
		try (Cursor c = cr.query(DB_DEVICE_URI, null, "MAC_Addr= ?", new String[] { M2 }, null)) {
			assertTrue(c.moveToFirst());
			assertEquals(2, c.getInt(c.getColumnIndex("product_id")));
		}

		timer(M1, 1, "a", 0, 1);
		timer(M1, 2, "b", 0, 1);
		timer(M2, 1, "c", 0, 1);
		// Timers are counted per device: M2's timer at index 1 is not in M1's count.
		assertEquals(2, count(M1 + "/timers/*"));
		int id;
		try (Cursor c = cr.query(Uri.withAppendedPath(DB_URI, M1 + "/timers/2"), null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("b", c.getString(c.getColumnIndex("timer_name")));
			id = c.getInt(c.getColumnIndex("_id"));
		}
		ContentValues cv = new ContentValues();
		cv.put("timer_index", 5);
		// Updating by _id changes index 2 to 5, so the row is then found at /timers/5.
		assertEquals(1, cr.update(Uri.withAppendedPath(DB_URI, M1 + "/timers/_id/" + id), cv, null, null));
		assertEquals(1, count(M1 + "/timers/5"));
		cv.clear();
		cv.put("enable", 0);
		// The wildcard update reaches both of M1's timers and none of M2's.
		assertEquals(2, cr.update(Uri.withAppendedPath(DB_URI, M1 + "/timers/*"), cv, null, null));
		assertEquals(1, cr.delete(Uri.withAppendedPath(DB_URI, M1 + "/timers/1"), null, null));
		assertEquals(1, count(M1 + "/timers/*"));
		assertEquals(1, count(M2 + "/timers/*"));
		// Deleting the device path removes one device row, which leaves only M2 in the "*"
		// listing.
		assertEquals(1, cr.delete(Uri.withAppendedPath(DB_URI, M1), null, null));
		assertEquals(1, count("*"));
		// A timers path with no index or "*" after it is rejected.
		assertThrows(IllegalArgumentException.class, () -> count(M1 + "/timers"));
	}

	@Test
	public void timerRowsShowRepeatDaysAndTimes() {
		// Bit 1 is Monday through bit 7 Sunday. So 0x0a has bits 1 and 3 set, which reads "Mon
		// Wed", and 0xc0 (bits 6 and 7) reads "Weekend". The value (byte) 0xfe, all of bits 1-7,
		// is stored as -2.
		int[] repeats = { 0, (byte) 0xfe, (byte) 0xc0, 0x02, 0x80, 0x0a };
		String[] texts = { "Repeat : Never", "Repeat : Every day", "Repeat : Weekend", "Repeat : Mon",
				"Repeat : Sun", "Repeat : Mon Wed" };
		for (int i = 0; i < repeats.length; i++)
			timer(M1, i + 1, "t" + i, repeats[i], i % 2);
		ListViewAdapter adapter = new ListViewAdapter(RuntimeEnvironment.getApplication(), M1);
		assertEquals(repeats.length, adapter.getCount());
		for (int i = 0; i < repeats.length; i++) {
			View row = adapter.getView(i, null, null);
			assertEquals(texts[i], ((TextView) row.findViewById(R.id.tx_week)).getText().toString());
			assertEquals(i % 2 == 1, ((ToggleButton) row.findViewById(R.id.clock_onoff)).isChecked());
		}
		View row = adapter.getView(0, null, null);
		// \W accepts whatever non-word character the formatter puts before PM.
		assertTrue(((TextView) row.findViewById(R.id.tx_start)).getText().toString().matches("Start time : 6:30\\WPM"));
		assertTrue(((TextView) row.findViewById(R.id.tx_end)).getText().toString().matches("End time : 11:00\\WPM"));
	}

	private MainPage page(int productId, int nfc, int timerEnable) {
		device(M1, productId, 1, nfc);
		timer(M1, 1, "t", 0, timerEnable);
		// MainPage finds its device through the "device addr" extra.
		return Robolectric.buildActivity(MainPage.class, new Intent().putExtra("device addr", M1)).setup().get();
	}

	private void forget() {
		cr.delete(Uri.withAppendedPath(DB_URI, M1), null, null);
		// Timers are removed too, since the next page() inserts index 1 again.
		cr.delete(Uri.withAppendedPath(DB_URI, M1 + "/timers/*"), null, null);
	}

	private static String label(MainPage p, int id) {
		return ((TextView) p.findViewById(id)).getText().toString();
	}

	private static boolean checked(MainPage p, int id) {
		return ((ToggleButton) p.findViewById(id)).isChecked();
	}

	@Test
	public void socketModeIsNfcOverTimerOverInstant() {
		MainPage p = page(1, 1, 1);
		assertEquals("NFControl", label(p, R.id.tv_power_status));
		assertTrue(checked(p, R.id.btn_nfc));
		assertFalse(checked(p, R.id.btn_timer));
		forget();

		p = page(1, 0, 1);
		assertEquals("Timer Control", label(p, R.id.tv_power_status));
		assertTrue(checked(p, R.id.btn_timer));
		assertFalse(checked(p, R.id.btn_power));
		forget();

		p = page(1, 0, 0);
		assertEquals("Instant", label(p, R.id.tv_power_status));
		assertTrue(checked(p, R.id.btn_power));
	}

	@Test
	public void stripTimersDriveOnlyTheTimerOutlet() {
		MainPage p = page(2, 0, 1);
		assertEquals("Instant", label(p, R.id.tv_power_status));
		assertEquals("Timer Control", label(p, R.id.tv_timer_status));
		assertTrue(checked(p, R.id.btn_timer));
		// The title sits outside the content view, so it is looked up in the decor view.
		assertEquals("AppPower", ((TextView) p.getWindow().getDecorView().findViewById(R.id.titleitem)).getText().toString());
		forget();

		p = page(2, 1, 0);
		assertEquals("NFControl", label(p, R.id.tv_power_status));
		assertEquals("Instant", label(p, R.id.tv_timer_status));
		assertTrue(checked(p, R.id.btn_timer_enable));
	}

	@Test
	public void pinMismatchStartsOverAndBackLeavesItOff() {
		PasswActivity p = Robolectric.buildActivity(PasswActivity.class).setup().get();
		EditText et = p.findViewById(R.id.et_password);
		TextView title = p.findViewById(R.id.tv_title);
		et.setText("1234");
		assertEquals("Please input password again", title.getText().toString());
		et.setText("9999");
		assertEquals("password error", title.getText().toString());
		assertEquals("", et.getText().toString());
		assertFalse(p.isFinishing());
		et.setText("1111");
		et.setText("1111");
		assertEquals(3, shadowOf(p).getResultCode());
		assertArrayEquals(new byte[] { 1, 1, 1, 1 }, shadowOf(p).getResultIntent().getByteArrayExtra("pindata"));

		p = Robolectric.buildActivity(PasswActivity.class).setup().get();
		p.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(2, shadowOf(p).getResultCode());
		assertFalse(shadowOf(p).getResultIntent().getBooleanExtra("enableFlag", true));
		assertTrue(p.isFinishing());
	}
}
