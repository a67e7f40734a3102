/*
 * Base for one GATT operation: a subclass names it by key, issues its request in onDeviceReady,
 * and reports the outcome through dispatchResult. Exceptions go to onFailure and anything else to
 * onSuccess. A disconnect during the operation closes the gatt and fails it with a SystemException
 * carrying the status.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;

import com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble.central.exception.SystemException;

import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class OperationCallback<T> extends BluetoothGattCallback {
    public ResultCallback<T> callback;
    /**
     * Copy-on-write iteration walks a snapshot, so listeners added during a dispatch are not
     * called in that round.
     */
    public final CopyOnWriteArrayList listeners = new CopyOnWriteArrayList();
    /**
     * Milliseconds; defaults to 10000, and resetTimeout sets it to 0.
     */
    public long timeoutMillis = 10000;

    public abstract String getKey();

    public abstract void onDeviceReady(BluetoothLeMaster bluetoothLeDevice);

    /**
     * The main callback gets each result first, then each non-null listener; a null callback is
     * skipped, not an error.
     */
    public final void dispatchResult(Object result) {
        if (this.callback != null) {
            if (result instanceof Exception) {
                this.callback.onFailure((Exception) result);
            } else {
                this.callback.onSuccess((T) result);
            }
        }
        if (!this.listeners.isEmpty()) {
            Iterator it = this.listeners.iterator();
            while (it.hasNext()) {
                ResultCallback resultCallback = (ResultCallback) it.next();
                if (resultCallback != null) {
                    if (result instanceof Exception) {
                        resultCallback.onFailure((Exception) result);
                    } else {
                        resultCallback.onSuccess(result);
                    }
                }
            }
        }
    }

    public final void resetTimeout() {
        this.timeoutMillis = 0;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Only newState 0 (STATE_DISCONNECTED) is handled; the gatt is closed here, so that handle
        // must not be used again.
        if (newState == 0) {
            gatt.disconnect();
            gatt.close();
            dispatchResult(new SystemException("device disconnect#status=" + status));
        }
    }
}
