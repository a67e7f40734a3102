/*
 * Wraps a request's result callback so that each outcome also advances the RequestDispatcher
 * queue. Both paths first cancel the pending MSG_REQUEST_TIMEOUT, then forward to the wrapped
 * callback. Success clears currentRequest only while it is still this request, then schedules the
 * next one. Failure clears the current request and drops every pending one. Any throwable goes to
 * handleThrowable.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothGattCharacteristic;

import app.log.TaggedLogger;
import bluetooth2.BluetoothUtils;

public final class ResponseProxy implements ResultCallback {
    public final RequestDispatcher dispatcher;
    public final ResultCallback callback;
    public final OperationCallback request;

    public ResponseProxy(RequestDispatcher dispatcher, ResultCallback callback, OperationCallback request) {
        this.dispatcher = dispatcher;
        this.callback = callback;
        this.request = request;
    }

    @Override
    public final void onFailure(Exception exp) {
        try {
            this.dispatcher.handler.removeMessages(RequestDispatcher.MSG_REQUEST_TIMEOUT);
            
            // If the wrapped callback throws, the queue is not cleared; the throwable goes to
            // handleThrowable instead.
            if (this.callback != null) {
                this.callback.onFailure(exp);
            }
            
            this.dispatcher.currentRequest = null;
            this.dispatcher.pendingRequests.clear();
            TaggedLogger.log("Bluetooth#RequestDispatcher", "createResponseProxy.onFailed success=false, response=" + exp.getMessage());

        } catch (Throwable t) {
            this.dispatcher.handleThrowable("onFailed", t);
        }
    }


    @Override
    public final void onSuccess(Object result) {
        try {
            this.dispatcher.handler.removeMessages(RequestDispatcher.MSG_REQUEST_TIMEOUT);
            
            String responseStr;
            if (result instanceof BluetoothGattCharacteristic) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) result;
                responseStr = BluetoothUtils.bytesToHex(characteristic.getValue());
            } else {
                responseStr = String.valueOf(result);
            }

            if (this.callback != null) {
                this.callback.onSuccess(result);
            }

            TaggedLogger.log("Bluetooth#RequestDispatcher", "createResponseProxy.onSuccess success=true, response=" + responseStr);
            
            // The identity check keeps a late result from an older request from clearing a newer
            // current request.
            if (this.dispatcher.currentRequest == this.request) {
                this.dispatcher.currentRequest = null;
            }
            
            this.dispatcher.scheduleNextRequest();

        } catch (Throwable t) {
            this.dispatcher.handleThrowable("onSuccess", t);
        }
    }
}
