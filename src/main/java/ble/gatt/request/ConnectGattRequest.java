/*
 * Drives a GATT connection on the main thread until services are discovered, then hands the
 * profile to dispatchResult. onDeviceReady stores the connection and posts MSG_CONNECT, and each
 * connect attempt arms a timeout. The system callbacks onConnectionStateChange and
 * onServicesDiscovered feed back into the same handler by posting retry or discovery messages. The
 * counters, the connected flag and the connection are shared between the handler and the
 * callbacks. Every terminal path goes through fail or succeed, which clear all pending messages so
 * a late timeout or retry cannot act after the result.
 */
package ble.gatt.request;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble.central.exception.SystemException;
import com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble.central.exception.TimeoutException;
import com.alibaba.android.dingtalkbase.utils.ConvertVoUtil;
import com.alibaba.fastjson.JSONObject;

import app.bluetooth2.BluetoothGattProfile;
import app.bluetooth2.BluetoothLeMaster;
import app.bluetooth2.OperationCallback;
import app.log.CommonSwitchHelper;
import app.log.TaggedLogger;
import convert.NumberDefaults;

public final class ConnectGattRequest extends OperationCallback<BluetoothGattProfile> implements Handler.Callback {
    // starts (or retries) the gatt connection
    private final static int MSG_CONNECT = 1;
    /**
     * Posted once the link is up, and again on a discovery retry. It only calls discoverServices
     * while connected; otherwise it falls back to reconnecting.
     */
    private final static int MSG_DISCOVER_SERVICE = 2;
    /**
     * Armed with config.connectTimeout after each connect() call that returns true. It is removed
     * when the connected state arrives, so it only fires if the link never came up.
     */
    private final static int MSG_CONNECT_TIMEOUT = 3;
    // service discovery did not report back in time; hand back whatever profile there is
    private final static int MSG_DISCOVER_SERVICE_TIMEOUT = 4;
    private final static String TAG = "Bluetooth#ConnectGattRequest";
    public final ConnectGattConfig config;
    public final Handler handler;
    /**
     * Number of reconnects scheduled so far, compared against config.maxConnectRetry. For example,
     * with a maximum of 2 the first two failures each schedule a retry and the third failure ends
     * the request.
     */
    public int connectRetryCount;
    public int discoverRetryCount;
    /**
     * Set only in onConnectionStateChange. It decides whether a later disconnect ends the request
     * outright and whether MSG_DISCOVER_SERVICE may start discovery.
     */
    public boolean connected;
    public String deviceAddress;
    public BluetoothLeMaster connection;

    public ConnectGattRequest(ConnectGattConfig config) {
        this.config = config;
        resetTimeout();
        handler = new Handler(Looper.getMainLooper(), this);
    }

    @Override
    public String getKey() {
        return "connectGatt";
    }

    /**
     * Closes the current gatt and schedules a fresh MSG_CONNECT 500 ms later. It returns false
     * once the budget is spent so the caller can fail instead. The count is checked before it is
     * incremented, so at most maxConnectRetry retries follow the first attempt.
     */
    public boolean retryConnect() {
        if (connectRetryCount >= config.maxConnectRetry) {
            TaggedLogger.log(TAG, "connect failure, has retry connect:" + connectRetryCount);
            return false;
        } else {
            connection.close();
            handler.sendEmptyMessageDelayed(MSG_CONNECT, 500);
            connectRetryCount++;
            TaggedLogger.log(TAG, "retry connect gatt:" + connectRetryCount);
            return true;
        }
    }

    /**
     * Uses the same budget pattern as retryConnect, but for discovery. It leaves the connection
     * open and only reposts MSG_DISCOVER_SERVICE after a delay.
     */
    public boolean retryDiscoverServices() {
        if (discoverRetryCount >= config.maxDiscoverRetry) {
            TaggedLogger.log(TAG, "retry discovery services=" + discoverRetryCount);
            return false;
        } else {
            CommonSwitchHelper.logSwitchStringNotImpl();
            handler.sendEmptyMessageDelayed(MSG_DISCOVER_SERVICE, ConvertVoUtil.toInteger(null));
            discoverRetryCount++;
            TaggedLogger.log(TAG, "retry discovery services=" + discoverRetryCount);
            return true;
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // newState 2 is BluetoothProfile.STATE_CONNECTED. The connect timeout is cancelled first
        // so it cannot fail a link that is already up.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            connected = true;
            handler.removeMessages(MSG_CONNECT_TIMEOUT);
            CommonSwitchHelper.logSwitchBooleanNotImpl();
            handler.sendEmptyMessage(MSG_DISCOVER_SERVICE);
            TaggedLogger.log(TAG, "device：" + deviceAddress + " has connected");
        } else if (connected && newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A drop after the link was up (newState 0, STATE_DISCONNECTED) ends the request
            // without retrying.
            connected = false;
            fail(new SystemException("gatt disconnect#status=" + status));
            TaggedLogger.log(TAG, "device：" + deviceAddress + " has disconnect");
        } else {
            // Any other state, such as a failed first connect, uses up one reconnect and fails
            // only once the budget is spent.
            connected = false;
            TaggedLogger.log(TAG, "device：" + gatt.getDevice().getAddress() + " connect failure");
            if (!retryConnect()) {
                fail(new SystemException("gatt connect failure#status=" + status + "#retryCount=" + connectRetryCount));
            }
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_DISCOVER_SERVICE_TIMEOUT:
                succeed(connection.getProfile());
                break;
            case MSG_CONNECT_TIMEOUT:
                fail(new TimeoutException("connect timeout"));
                break;
            case MSG_CONNECT:
                // Clearing every pending message first stops a stale timeout or an earlier retry
                // from acting on the new attempt.
                handler.removeCallbacksAndMessages(null);
                if (CommonSwitchHelper.isBluetoothNewImplEnabled()) {
                    CommonSwitchHelper.logSwitchBooleanNotImpl();
                }
                if (connectRetryCount == config.maxConnectRetry - 1) {
                    CommonSwitchHelper.logSwitchBooleanNotImpl();
                }
                // connectGatt() returning false means no callback will arrive, so the request fails at
                // once instead of waiting for the timeout.
                if (connection.connectGatt()) {
                    handler.sendEmptyMessageDelayed(MSG_CONNECT_TIMEOUT, config.connectTimeout);
                } else {
                    fail(new SystemException("gatt connect error！"));
                }
                break;
            case MSG_DISCOVER_SERVICE:
                // The connected check covers a disconnect that arrived between posting this
                // message and handling it.
                handler.removeCallbacksAndMessages(null);
                if (!connected) {
                    if (!retryConnect()) {
                        fail(new SystemException("the remote service discovery is closed"));
                    }
                } else {
                    // After discovery starts, MSG_DISCOVER_SERVICE_TIMEOUT is armed with
                    // config.discoverDelay. If it fires first, the request succeeds with whatever
                    // profile the connection holds at that moment.
                    if (connection.discoverServices()) {
                        CommonSwitchHelper.logSwitchBooleanNotImpl();
                        handler.sendEmptyMessageDelayed(MSG_DISCOVER_SERVICE_TIMEOUT, config.discoverDelay);
                    } else {
                        if (!retryDiscoverServices()) {
                            fail(new SystemException("discovery service failed#retryCount=" + discoverRetryCount));
                        }
                    }
                }
        }
        return false;
    }

    /**
     * The connection is closed before the result goes out. The handler is cleared afterwards so no
     * queued retry reopens it.
     */
    public void fail(Exception exception) {
        connection.close();
        dispatchResult(exception);
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The logged extInfo reports both retry counts and whether a profile was present. The profile
     * is dispatched even when it is null.
     */
    public void succeed(BluetoothGattProfile profile) {
        handler.removeCallbacksAndMessages(null);
        JSONObject extInfo = new JSONObject();
        extInfo.put("retryDiscoveryServices", discoverRetryCount);
        extInfo.put("retryConnect", connectRetryCount);
        extInfo.put("discoverService", profile != null);
        TaggedLogger.log(TAG, "handleSuccess extInfo=" + extInfo);
        dispatchResult(profile);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        CommonSwitchHelper.logSwitchBooleanNotImpl();
        // On success the profile is dispatched first, and the priority request follows unless
        // connectionPriority is -1. On failure the connection is refreshed before discovery is
        // retried.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            handler.removeCallbacksAndMessages(null);
            succeed(connection.getProfile());
            if (config.connectionPriority != -1) {
                connection.getGatt().requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
            }
        } else {
            connection.refreshServiceCache();
            if (!retryDiscoverServices()) {
                fail(new SystemException("discover service failed#retryTime=" + discoverRetryCount));
            }
        }
    }

    @Override
    public void onDeviceReady(BluetoothLeMaster connection) {
        this.deviceAddress = connection.getDevice().getAddress();
        this.connection = connection;
        // An already connected device skips both connect and discovery and succeeds straight away
        // with its current profile.
        if (!connection.connect()) {
            handler.sendEmptyMessage(MSG_CONNECT);
        } else {
            TaggedLogger.log(TAG, "device has connected");
            succeed(connection.getProfile());
        }
    }

    /**
     * The handler reads these fields at each step. The retry limits and the priority are final,
     * while the two timeouts can be set per request. discoverDelay starts at half the default used
     * for connectTimeout.
     */
    public static final class ConnectGattConfig {
        public final int connectionPriority = NumberDefaults.defaultInteger();
        public final int maxConnectRetry = NumberDefaults.defaultInt();
        public final int maxDiscoverRetry = NumberDefaults.defaultCount();
        public long connectTimeout = NumberDefaults.defaultLong();
        public long discoverDelay = NumberDefaults.defaultLong() / 2;
    }
}
