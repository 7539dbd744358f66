/*
 * The start: does the host's part and no more. Enables the adapter, pairs one stand-in strip of
 * each product, starts DeviceListActivity as the launcher would, lets the service connect and
 * sync, and prints each list row once both read "Connected".
 */
package standin;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alretix.plugable.DeviceListActivity;
import com.powertech.plugable.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		Host.pair(new StandInStrip("00:11:22:33:44:01", "Plugable Socket", 1).timer(0x3e, 7, 0, 8, 30, true, "Morning"),
				new StandInStrip("00:11:22:33:44:02", "Plugable Strip", 2).timer(0xc0, 18, 0, 23, 0, false, "Lamp"));
		DeviceListActivity list = Host.launch(DeviceListActivity.class, null).get();
		ListView lv = list.findViewById(R.id.deviceList);
		boolean up = Host.await(() -> lv.getChildCount() == 2 && status(lv, 0).equals("Connected")
				&& status(lv, 1).equals("Connected"), 20000);
		for (int i = 0; i < lv.getChildCount(); i++) {
			View row = lv.getChildAt(i);
			System.out.println(text(row, R.id.tx_devicename) + " | " + text(row, R.id.tx_mac) + " | "
					+ text(row, R.id.tx_status));
		}
		if (!up)
			System.out.println("the strips did not both connect");
		Host.stop();
	}

	private static String status(ListView lv, int i) {
		return text(lv.getChildAt(i), R.id.tx_status);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}
}
