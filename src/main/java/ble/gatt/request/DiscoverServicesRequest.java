/*
 * Runs GATT service discovery on an existing connection and returns its profile, with a timeout
 * and a limited retry. onDeviceReady returns a cached non-empty profile at once. Otherwise it
 * posts MSG_CHECK_RETRY_DISCOVER_SERVICE, which starts discovery and arms a timeout.
 * onServicesDiscovered then either dispatches the profile or schedules another attempt. Every
 * failure, including a disconnect at any point, disconnects and closes the connection, dispatches
 * an exception and clears the handler so no queued retry or timeout runs afterwards.
 */
package ble.gatt.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble.central.exception.SystemException;
import com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble.central.exception.TimeoutException;

import app.bluetooth2.BluetoothGattProfile;
import app.bluetooth2.BluetoothLeMaster;
import app.bluetooth2.OperationCallback;
import app.log.TaggedLogger;
import convert.NumberDefaults;

public final class DiscoverServicesRequest extends OperationCallback<BluetoothGattProfile> implements Handler.Callback {

    private static final int MSG_CHECK_RETRY_DISCOVER_SERVICE = 1;
    private static final int MSG_HANDLE_DISCOVER_SERVICE_TIMEOUT = 2;
    private static final String TAG = "Bluetooth#DiscoverServicesRequest";
    public final DiscoverServicesConfig config;
    public final Handler handler;
    public int discoverRetryCount;
    public BluetoothLeMaster connection;

    public DiscoverServicesRequest(DiscoverServicesConfig config) {
        this.config = config;
        handler = new Handler(Looper.getMainLooper(), this);
        resetTimeout();
    }

    @Override
    public String getKey() {
        return "discoverServices";
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // Only STATE_DISCONNECTED is handled; other state changes leave the discovery running.
        switch (newState) {
            case BluetoothProfile.STATE_DISCONNECTED:
                SystemException systemException = new SystemException("device disconnect#status=" + status);
                connection.disconnect();
                connection.close();
                dispatchResult(systemException);
                handler.removeCallbacksAndMessages(null);
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CHECK_RETRY_DISCOVER_SERVICE:
                // Clearing first drops the timeout of the previous attempt, so each try gets a
                // full config.discoverTimeout.
                handler.removeCallbacksAndMessages(null);
                if (connection.discoverServices()) {
                    handler.sendEmptyMessageDelayed(MSG_HANDLE_DISCOVER_SERVICE_TIMEOUT, config.discoverTimeout);
                } else {
                    // discoverServices returning false means no discovery callback will come, so
                    // this fails immediately instead of waiting for the timeout.
                    SystemException systemException = new SystemException("the remote service discovery is closed");
                    connection.disconnect();
                    connection.close();
                    dispatchResult(systemException);
                    handler.removeCallbacksAndMessages(null);
                }
                break;
            // Fires when discovery reported neither success nor failure within
            // config.discoverTimeout.
            case MSG_HANDLE_DISCOVER_SERVICE_TIMEOUT:
                TimeoutException timeoutException = new TimeoutException("discovery service timeout!");
                connection.disconnect();
                connection.close();
                dispatchResult(timeoutException);
                handler.removeCallbacksAndMessages(null);
                break;
        }
        return false;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            handler.removeCallbacksAndMessages(null);
            dispatchResult(connection.getProfile());
        } else {
            // The connection is refreshed on every failed discovery, before either the retry or
            // the final failure.
            connection.refreshServiceCache();
            // Take the default maxDiscoverRetry of 1. The first failure sees count 0 and schedules
            // a retry 500 ms later; the log prints 0, then the post-increment makes it 1. A second
            // failure sees 1 >= 1 and ends the request.
            if (discoverRetryCount >= config.maxDiscoverRetry) {
                TaggedLogger.log(TAG, "retry discovery services:" + discoverRetryCount);
                SystemException systemException = new SystemException("gatt server is disable");
                connection.disconnect();
                connection.close();
                dispatchResult(systemException);
                handler.removeCallbacksAndMessages(null);
            } else {
                handler.sendEmptyMessageDelayed(MSG_CHECK_RETRY_DISCOVER_SERVICE, 500);
                TaggedLogger.log(TAG, "retry discovery services:" + discoverRetryCount++);
            }
        }
    }

    @Override
    public void onDeviceReady(BluetoothLeMaster connection) {
        // The cached-profile path returns without storing the connection, so no handler message is
        // ever posted on it.
        if (null != connection.getProfile() && !connection.getProfile().isEmpty()) {
            dispatchResult(connection.getProfile());
        } else {
            this.connection = connection;
            handler.sendEmptyMessage(MSG_CHECK_RETRY_DISCOVER_SERVICE);
        }
    }

    /**
     * discoverTimeout applies to each attempt separately. maxDiscoverRetry counts retries after
     * the first attempt.
     */
    public static final class DiscoverServicesConfig {

        public long discoverTimeout = NumberDefaults.defaultLong();
        public int maxDiscoverRetry = 1;
    }
}
