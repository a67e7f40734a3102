/*
 * The adapter-state receiver that BluetoothContext keeps once per process; its opener registers it
 * for BluetoothAdapter.ACTION_STATE_CHANGED.
 */
package bluetooth2;

import android.content.BroadcastReceiver;

public abstract class BluetoothBridge extends BroadcastReceiver {
}
