/*
 * The adapter-state receiver EappScanService registers once per process: on each
 * ACTION_STATE_CHANGED it tells every BluetoothStateListener in BluetoothContext.listeners whether
 * the adapter is now on; the passing states (turning on or off) are not told.
 */
package kit;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;

import bluetooth2.BluetoothBridge;
import bluetooth2.BluetoothContext;
import com.obtaren.qwnote.iot.jsapi.BluetoothStateListener;

public final class BluetoothStateReceiver extends BluetoothBridge {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
            return;
        }
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        if (state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_OFF) {
            return;
        }
        for (Object listener : BluetoothContext.listeners) {
            ((BluetoothStateListener) listener).onConnectionChanged(state == BluetoothAdapter.STATE_ON);
        }
    }
}
