/*
 * Host piece for Robolectric: a BluetoothDevice shadow whose createInsecureRfcommSocketToServiceRecord
 * returns Robolectric's piped BluetoothSocket, with its remote device set, joined to the stand-in
 * strip paired under that address (Robolectric leaves that method unshadowed).
 */
package standin;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.UUID;

@Implements(BluetoothDevice.class)
public class ShadowStripDevice extends ShadowBluetoothDevice {
	@RealObject
	private BluetoothDevice device;

	@Implementation
	protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) {
		BluetoothSocket socket = ReflectionHelpers.callStaticMethod(ShadowBluetoothSocket.class, "create",
				ClassParameter.from(BluetoothDevice.class, device));
		StandInStrip strip = StandInStrip.PAIRED.get(device.getAddress());
		if (strip != null)
			strip.attach(socket);
		return socket;
	}
}
