/*
 * The Android host's part under Robolectric: the Bluetooth adapter with the stand-in strips bonded,
 * and BluetoothDevicesService created, bound and started when the app asks for it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.alretix.plugable.PTDeviceService.BluetoothDevicesService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.function.BooleanSupplier;

public final class Host {
	public static ServiceController<BluetoothDevicesService> service;

	private Host() {
	}

	/** Enables the adapter and bonds the strips, each under the name it holds. */
	public static void pair(StandInStrip... strips) {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		for (StandInStrip s : strips) {
			StandInStrip.PAIRED.put(s.address, s);
			bonded.add(device(s));
		}
		shadowOf(adapter).setBondedDevices(bonded);
	}

	public static BluetoothDevice device(StandInStrip s) {
		BluetoothDevice d = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(s.address);
		shadowOf(d).setName(s.name);
		shadowOf(d).setBondState(BluetoothDevice.BOND_BONDED);
		return d;
	}

	/** Starts an activity as the launcher would; the service it starts and binds is created then. */
	public static <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) {
		if (service == null) {
			service = Robolectric.buildService(BluetoothDevicesService.class).create();
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
					new ComponentName(RuntimeEnvironment.getApplication(), BluetoothDevicesService.class),
					service.get().onBind(null));
		}
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		Intent started;
		while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			if (started.getComponent().getClassName().equals(BluetoothDevicesService.class.getName()))
				service.withIntent(started).startCommand(0, 1);
		return c;
	}

	/** Runs the main looper until the condition holds; false after ms milliseconds. */
	public static boolean await(BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				return false;
			}
		}
	}

	/**
	 * Ends a run so that nothing of it reaches the next: the strips' links drop and the app's threads
	 * end, its proximity timers are cancelled, the main looper runs dry, and only then is the service
	 * destroyed. The service and the strips are forgotten even when a step throws.
	 */
	public static void stop() {
		try {
			// A strip may still be connecting: its link is dropped again until the app's threads are gone.
			await(() -> {
				StandInStrip.PAIRED.values().forEach(StandInStrip::drop);
				return !appThreadsAlive();
			}, 10000);
			if (service != null) {
				for (String timer : new String[] { "inRangetimer", "outRangetimer" })
					((Timer) ReflectionHelpers.getField(service.get(), timer)).cancel();
				shadowOf(Looper.getMainLooper()).idle();
				service.destroy();
			}
		} finally {
			service = null;
			StandInStrip.PAIRED.clear();
		}
	}

	/**
	 * Whether a thread of the service's is started and not ended: its thread group lists it from start(),
	 * while Thread.getAllStackTraces() may leave out one that has just started.
	 */
	private static boolean appThreadsAlive() {
		ThreadGroup root = Thread.currentThread().getThreadGroup();
		while (root.getParent() != null)
			root = root.getParent();
		Thread[] threads = new Thread[root.activeCount() * 2 + 16];
		for (int i = root.enumerate(threads) - 1; i >= 0; i--)
			if (threads[i].getClass().getName().startsWith(BluetoothDevicesService.class.getName() + "$"))
				return true;
		return false;
	}
}
