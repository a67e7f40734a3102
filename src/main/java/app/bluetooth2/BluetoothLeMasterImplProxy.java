/*
 * Builds a RequestDispatcher and a BluetoothLeDeviceProxyImpl for one device and links them to
 * each other. Calls from BluetoothLeMaster go straight to the client. Every addRequest overload
 * instead goes through enqueueRequest, which wraps the request's callback and appends it to the
 * dispatcher's pending list. The dispatcher's handler is signalled only when it is idle. destroy
 * closes the client and empties the dispatcher, while close only closes the client.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;

import app.bluetooth.CharacteristicCallback;
import app.log.CommonSwitchHelper;
import app.log.TaggedLogger;

import ble.gatt.request.ConnectGattRequest;
import ble.gatt.request.DisconnectGattRequest;
import ble.gatt.request.DiscoverServicesRequest;
import ble.gatt.request.NotifyCharacteristicRequest;
import ble.gatt.request.ReadCharacteristicRequest;
import ble.gatt.request.RequestMtuRequest;
import ble.gatt.request.WriteCharacteristicRequest;

import com.alibaba.android.dingtalkbase.utils.ConvertVoUtil;
import com.obtaren.qwnote.iot.jsapi.GattConnectionListener;

import java.util.UUID;

/**
 * dispatch/delegate/proxy/forward requests to {@link BluetoothLeDeviceProxyImpl}
 */
public final class BluetoothLeMasterImplProxy implements BluetoothLeMaster, BluetoothRequestHost {

    /**
     * Owns the pending-request list, the currently running request, the handler that drives
     * processing and the shared listener list.
     */
    public final RequestDispatcher requestManager;

    public final BluetoothLeDeviceProxyImpl gattClient;

    /**
     * Used only by connect, to ask the system whether the device is already connected at the GATT
     * level.
     */
    public final BluetoothManager bluetoothManager;

    public BluetoothLeMasterImplProxy(Context context, String deviceAddress) {
        // BluetoothAdapter.getRemoteDevice throws IllegalArgumentException for a malformed
        // address, and getDefaultAdapter returns null on hardware without Bluetooth.
        this(context, BluetoothAdapter.getDefaultAdapter().getRemoteDevice(deviceAddress));
    }

    public BluetoothLeMasterImplProxy(Context context, BluetoothDevice device) {
        // The dispatcher is created first because the client's constructor takes it. setDevice
        // then gives the dispatcher the client back.
        requestManager = new RequestDispatcher(context);
        gattClient = new BluetoothLeDeviceProxyImpl(context, device, requestManager);
        CommonSwitchHelper.logSwitchBooleanNotImpl();
        requestManager.setDevice(gattClient);
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
    }

    public void enqueueRequest(OperationCallback request) {
        RequestDispatcher dispatcher = requestManager;
        TaggedLogger.log("Bluetooth#RequestDispatcher", "add request:" + request.toString());
        ResultCallback previous = request.callback;
        // The dispatcher's ResponseProxy is handed the caller's original callback and the
        // request itself, so completion goes through the dispatcher.
        request.callback = new ResponseProxy(dispatcher, previous, request);
        // Worked example: on an idle, empty dispatcher the first request makes the size 1 and
        // posts a message. A second request makes the size 2 and waits without posting.
        dispatcher.pendingRequests.add(request);
        // start processing only when this is the sole pending request and nothing is running
        if (dispatcher.pendingRequests.size() <= 1 && dispatcher.currentRequest == null) {
            Handler handler = dispatcher.handler;
            CommonSwitchHelper.logSwitchBooleanNotImpl();
            handler.sendEmptyMessageDelayed(RequestDispatcher.MSG_REQ_EXCUTE, ConvertVoUtil.toLong(null));
        }
    }

    @Override
    public boolean connect() {
        if (bluetoothManager.getConnectionState(gattClient.device, BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED
                && gattClient.connect()) {
            return true;
        }
        // auto connect
        CommonSwitchHelper.logSwitchBooleanNotImpl();
        TaggedLogger.log("Bluetooth#BluetoothLeMasterImplProxy", "auto connect");
        ConnectGattRequest autoConnect = new ConnectGattRequest(new ConnectGattRequest.ConnectGattConfig());
        autoConnect.callback = new AutoConnectCallback();
        // has submitted to the dispatcher, that means it has initiated the sequence
        enqueueRequest(autoConnect);
        return true;
    }

    @Override
    public void addRequest(DisconnectGattRequest request) {
        enqueueRequest(request);
    }

    @Override
    public void addRequest(DiscoverServicesRequest request) {
        enqueueRequest(request);
    }

    @Override
    public void addRequest(RequestMtuRequest request) {
        enqueueRequest(request);
    }

    @Override
    public void addRequest(NotifyCharacteristicRequest request) {
        CharacteristicCallback caster = request.config.callbackOption;
        // without listener
        if (caster == null) {
            enqueueRequest(request);
            return;
        }
        // with listener
        if (!requestManager.callbacks.contains(caster)) {
            requestManager.callbacks.add(caster);
        }
        enqueueRequest(request);
    }

    @Override
    public void addRequest(ReadCharacteristicRequest request) {
        enqueueRequest(request);
    }

    @Override
    public void addRequest(WriteCharacteristicRequest request) {
        enqueueRequest(request);
    }

    @Override
    public boolean requestMtu(int targetMtu) {
        return gattClient.requestMtu(targetMtu);
    }

    @Override
    public BluetoothDevice getDevice() {
        return gattClient.device;
    }

    @Override
    public BluetoothGatt getGatt() {
        return gattClient.gatt;
    }

    @Override
    public boolean readCharacteristic(final UUID serviceUuid, final UUID characteristicUuid) {
        return gattClient.readCharacteristic(serviceUuid, characteristicUuid);
    }

    @Override
    public boolean setNotify(final UUID serviceUuid, final UUID characteristicUuid,
                             UUID notifyUuid, boolean notify) {
        return gattClient.setNotify(serviceUuid, characteristicUuid, notifyUuid, notify);
    }

    @Override
    public boolean writeCharacteristic(final UUID serviceUuid,
                                       final UUID characteristicUuid, final byte[] value) {
        return gattClient.writeCharacteristic(serviceUuid, characteristicUuid, value);
    }

    @Override
    public void disconnect() {
        gattClient.disconnect();
    }

    @Override
    public boolean setIndication(final UUID serviceUuid, final UUID characteristicUuid,
                                 UUID indicationUuid, boolean enable) {
        return gattClient.setIndication(serviceUuid, characteristicUuid, indicationUuid, enable);
    }

    @Override
    public BluetoothGattProfile getProfile() {
        return gattClient.characteristics;
    }

    @Override
    public boolean refreshServiceCache() {
        return gattClient.refreshServiceCache();
    }

    @Override
    public boolean discoverServices() {
        return gattClient.discoverServices();
    }

    @Override
    public BluetoothLeDeviceProxyImpl getGattClient() {
        return gattClient;
    }

    @Override
    public boolean connectGatt() {
        return gattClient.connectGatt();
    }

    @Override
    public void destroy() {
        gattClient.close();
        RequestDispatcher dispatcher = requestManager;
        dispatcher.handler.removeMessages(RequestDispatcher.MSG_REQ_EXCUTE);
        dispatcher.currentRequest = null;
        dispatcher.context.unregisterReceiver(dispatcher.stateReceiver);
        dispatcher.currentRequest = null;
        dispatcher.pendingRequests.clear();
        dispatcher.callbacks.clear();
    }

    @Override
    public void addListener(GattConnectionListener listener) {
        if (!requestManager.callbacks.contains(listener)) {
            requestManager.callbacks.add(listener);
        }
    }

    @Override
    public void close() {
        gattClient.close();
    }
}
