/*
 * Host piece for Robolectric: Service.startForeground with id 0 does nothing, as on Android, where
 * Robolectric's own shadow dereferences the null notification that BluetoothDevicesService passes.
 */
package standin;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

@Implements(Service.class)
public class ShadowForegroundService extends ShadowService {
	@Implementation
	@Override
	protected void startForeground(int id, Notification notification) throws Exception {
		if (id != 0)
			super.startForeground(id, notification);
	}
}
