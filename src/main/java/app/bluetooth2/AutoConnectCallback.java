/*
 * Receives the outcome of the queued connect request that connect() submits when a direct connect
 * fails. It only writes success, or failure with its stack trace, to the log. Nothing is passed
 * back to the caller, which already got true.
 */
package app.bluetooth2;

import android.util.Log;

import app.log.TaggedLogger;

/**
 * logs the result of the automatic connect started by {@link BluetoothLeMasterImplProxy#connect()}
 */
public final class AutoConnectCallback implements ResultCallback<BluetoothGattProfile> {

    @Override
    public final void onSuccess(BluetoothGattProfile data) {
        TaggedLogger.log("Bluetooth#BluetoothLeMasterImplProxy", "auto connect success");
    }

    @Override
    public final void onFailure(Exception error) {
        TaggedLogger.log("Bluetooth#BluetoothLeMasterImplProxy", "auto connect failed", Log.getStackTraceString(error));
    }
}
