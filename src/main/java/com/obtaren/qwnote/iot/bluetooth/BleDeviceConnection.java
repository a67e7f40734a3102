/*
 * Manages one BLE GATT link to a single device and drives its handshake. directConnectByMac
 * resolves the address, can refuse a device the system has already bonded, and calls connectGatt.
 * GattCallback then moves through connection, MTU request, service discovery and enabling
 * notifications on the receive characteristic, and finally publishes Connected through the shared
 * observable. Outgoing data goes through sendBleMessage into a lazily created BleFrameSender,
 * whose callback writes each frame with sendFrame. Incoming notifications go to the
 * RawDataListener. Shared state is guarded by the instance monitor, and callbacks compare their
 * gatt with the current one so that events from a replaced or closed link are dropped.
 */
package com.obtaren.qwnote.iot.bluetooth;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;

import com.alibaba.doraemon.Doraemon;
import com.obtaren.qwnote.iot.ConnectionState;
import com.obtaren.qwnote.iot.base.Observable;
import com.obtaren.qwnote.iot.data.DeviceStatusModel;
import com.obtaren.qwnote.iot.data.QuabezoConst;
import com.obtaren.qwnote.iot.util.QuabezoAlarmUtil;
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils;
import com.obtaren.qwnote.iot.util.MainLooperHandler;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;

public class BleDeviceConnection {
    private static final String TAG = "BleDeviceConnection";

    /** 发送数据重试次数 */
    private static final int MAX_RETRY = 3;

    /** 发送失败后重试前的等待间隔 */
    private static final long RETRY_INTERVAL_MS = 50;

    /**
     * Receives each non-empty notification payload; it is called from dispatchRawData outside the
     * instance lock, so implementations must not assume the connection state is frozen while they
     * run.
     */
    public interface RawDataListener {
        void onRawData(byte[] data);
    }

    /**
     * Stored by directConnectByMac before any connection work starts, and only read back by
     * getConnectDeviceId.
     */
    public int connectDeviceId = 0;
    /**
     * Target of the current attempt; the delayed retry reconnects to it, and close clears it,
     * which stops any pending retry from firing.
     */
    public BluetoothDevice connectDevice = null;

    /**
     * Usable payload size per device, which is the ATT MTU minus 3. A value of 20 is seeded on
     * connect and replaced in onMtuChanged; the entry is removed on disconnect and when the
     * adapter turns off.
     */
    public final HashMap<BluetoothDevice, Integer> mtuSizes = new HashMap<>();

    /**
     * The current link; every callback compares its own gatt with this reference, so reassigning
     * or nulling it is what makes older callbacks stale.
     */
    public BluetoothGatt gatt;

    /**
     * Both the delayed reconnect and the CCCD fallback act only while this is true; close and the
     * final disconnect path set it to false.
     */
    public volatile boolean connecting = false;
    /**
     * Set when STATE_CONNECTED arrives and reset by each directConnectByMac; once true, a later
     * disconnect takes the final path instead of retrying.
     */
    public volatile boolean linkEstablished;

    /**
     * Length of the last frame whose write was accepted by the stack in sendFrame.
     */
    public int lastSentLength = 0;

    /**
     * Becomes "bonded" when the bonded check refuses a device, or the send-failure reason from
     * closeOnSendFailure; close and a new directConnectByMac clear it.
     */
    public String disconnectReason;

    /**
     * Guards markNotifyEnabled so Connected is published at most once per link; it is reset on
     * connect, final disconnect and adapter off.
     */
    public volatile boolean notifyEnabled = false;
    /**
     * Keeps registerStateReceiver and unregisterStateReceiver paired, so repeated calls neither
     * register twice nor unregister a receiver that is not registered.
     */
    public boolean receiverRegistered;

    public final BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver();

    /**
     * Last value returned by getMtuSize, kept only so that a change is logged once instead of on
     * every call.
     */
    public int currentMtuSize = 0;
    /**
     * Counts scheduled reconnects for one directConnectByMac call; a failing disconnect is retried
     * while it is below 3.
     */
    public int retryCount;
    /**
     * Built from 16-bit short IDs in the constructor; serviceUuid selects the service, and the
     * next three select the write characteristic, the notify characteristic and the notification
     * config descriptor.
     */
    public final UUID serviceUuid;
    public final UUID sendCharUuid;
    public final UUID recvCharUuid;
    public final UUID cccdUuid;

    /**
     * Set only after discovery finds the service and both characteristics; while it is null,
     * sendBleMessage refuses data, and sendFrame compares it by reference to detect a replaced
     * link.
     */
    public BluetoothGattCharacteristic sendCharacteristic;
    /**
     * Created lazily by sendBleMessage and bound to the gatt and characteristic current at that
     * moment; it is stopped and nulled on connectGatt, close, final disconnect and adapter off, so
     * the next send builds one for the new link.
     */
    public BleFrameSender frameSender;
    public final Observable<ConnectionState> connectionState;
    /**
     * When true, the bonded-device check in directConnectByMac is skipped entirely.
     */
    public final boolean allowBondedDevice;
    /**
     * When true, the cached GATT table is refreshed by reflection before a delayed reconnect.
     */
    public final boolean refreshCacheCapable;
    /**
     * Rate limit handed to BleFrameSender; the constructor rejects negative values and accepts
     * zero.
     */
    public final int sendBytesPerSecond;

    /**
     * One callback instance serves every gatt this class opens, so each handler must check which
     * gatt it was called for.
     */
    public final GattCallback gattCallback = new GattCallback();
    /**
     * Volatile so a listener set from another thread is seen by the callback thread without taking
     * the lock.
     */
    public volatile RawDataListener rawDataListener;

    /**
     * Running count of notifications, used only to sample the length log.
     */
    public int rawDataCount = 0;

    /**
     * Reduced frame size recorded by sendFrame after the last attempt fails during OTA; read
     * through getRetryMtuSize.
     */
    public int retryMtuSize = 0;

    /**
     * Requires a non-negative sendBytesPerSecond and throws IllegalArgumentException otherwise;
     * the UUIDs are expanded once here so callbacks can compare them directly.
     */
    public BleDeviceConnection(
            Observable<ConnectionState> connectionState,
            boolean allowBondedDevice,
            boolean refreshCacheCapable,
            int sendBytesPerSecond) {
        if (sendBytesPerSecond < 0) {
            throw new IllegalArgumentException("sendBytesPerSecond must not be negative");
        }
        this.connectionState = connectionState;
        this.allowBondedDevice = allowBondedDevice;
        this.refreshCacheCapable = refreshCacheCapable;
        this.sendBytesPerSecond = sendBytesPerSecond;
        // For example, "FE3C" becomes "0000FE3C-0000-1000-8000-00805f9b34fb"; UUID.fromString
        // parses hex in either case, so equality with discovered UUIDs holds.
        serviceUuid = UUID.fromString(toBluetoothUuid("FE3C"));
        sendCharUuid = UUID.fromString(toBluetoothUuid("FE1C"));
        recvCharUuid = UUID.fromString(toBluetoothUuid("FE1B"));
        cccdUuid = UUID.fromString(toBluetoothUuid("2902"));
    }

    /**
     * Returns the stored payload size for the device, or 20 for a null device or one without an
     * entry. For example, after a negotiated MTU of 247 this returns 244, and before negotiation
     * it returns the seeded 20.
     */
    public int getMtuSize(BluetoothDevice bluetoothDevice){
        if(bluetoothDevice == null)
        {
            QuabezoTraceUtils.i(TAG,"[getMTUSize] bluetoothDevice is null! return default " + 20);
            return 20;
        }

        int mtuSize = 20; // default
        synchronized (this) {
            Integer stored = mtuSizes.get(bluetoothDevice);
            if (stored != null) {
                mtuSize = stored;
            }
        }

        if(currentMtuSize != mtuSize)
        {
            currentMtuSize = mtuSize;
            QuabezoTraceUtils.i(TAG,"[getMTUSize] mtu: " + mtuSize + " bluetoothDevice: " + bluetoothDevice);
        }

        return mtuSize;
    }

    public int getConnectDeviceId() {
        return connectDeviceId;
    }

    public BluetoothDevice getConnectedDevice() {
        return connectDevice;
    }

    /**
     * Returns false when Bluetooth is unavailable or disabled, or when the address is malformed;
     * otherwise it resets per-attempt state, logs the system view, may refuse a bonded device and
     * return false, and otherwise returns whether a gatt object exists afterwards. Success here only means the connection was
     * started; Connected is published later by markNotifyEnabled.
     */
    public synchronized boolean directConnectByMac(String address, int deviceId) {
        QuabezoTraceUtils.i(TAG, "[directConnectByMac] mac: " + address + ", deviceId: " + deviceId);
        BluetoothManager bluetoothManager = (BluetoothManager) Doraemon.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            QuabezoTraceUtils.i(TAG, "[directConnectByMac] bluetoothManager is null");
            return false;
        }
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            QuabezoTraceUtils.i(TAG, "[directConnectByMac] bluetooth not enabled");
            return false;
        }

        BluetoothDevice device;
        try {
            // getRemoteDevice throws IllegalArgumentException for an address that is not a valid
            // MAC string, which is caught here and reported as false.
            device = adapter.getRemoteDevice(address);
        } catch (IllegalArgumentException e) {
            QuabezoTraceUtils.i(TAG, "[directConnectByMac] invalid mac: " + e.getMessage());
            return false;
        }
        // 更新连接目标
        this.connectDeviceId = deviceId;
        // These fields are reset before connectGatt so that the first callbacks of the new link
        // see a fresh attempt under way: zero retries used, link not yet up, and no old reason.
        connectDevice = device;
        connecting = true;
        retryCount = 0;
        linkEstablished = false;
        disconnectReason = null;

        QuabezoTraceUtils.i(TAG, "[connectToDevice] device: "+device.getAddress()+" name:"+device.getName()+" type:"+device.getType()+" bondState:"+device.getBondState());

        // 检查系统当前已连接的 GATT 设备，仅用于日志
        try{
            BluetoothManager manager = (BluetoothManager) Doraemon.getContext()
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            if (manager == null) {
                QuabezoTraceUtils.i(TAG, "[checkConnectDevices] failed: manager null");
            } else {
                // GATT profile state
                int state = manager.getConnectionState(device, BluetoothProfile.GATT);
                QuabezoTraceUtils.i(TAG, "[checkConnectDevices] target:" + device.getAddress() + " state:" + state);
                List<BluetoothDevice> devices = manager.getConnectedDevices(BluetoothProfile.GATT);
                if (devices == null || devices.isEmpty()) {
                    QuabezoTraceUtils.i(TAG, "[checkConnectDevices] empty");
                } else {
                    for (BluetoothDevice d : devices) {
                        QuabezoTraceUtils.i(TAG, "[checkConnectDevices] connected:" + d.getAddress());
                        if (TextUtils.equals(d.getAddress(), device.getAddress())) {
                            QuabezoTraceUtils.i(TAG, "[checkConnectDevices] target connected:" + d.getAddress());
                            break;
                        }
                    }
                }
            }
        } catch (Exception e) {
            QuabezoTraceUtils.i(TAG, "[checkConnectDevices] exception:" + Log.getStackTraceString(e));
        }

        // 检查目标设备是否已被系统配对（地址与名称相同），已配对时不发起连接
        BluetoothDevice bondedDevice = null;
        // A device counts as bonded only when both its address and its name match a bonded entry;
        // TextUtils.equals treats two null names as equal. On API 31 and above without
        // BLUETOOTH_CONNECT, the check is skipped and the device is treated as not bonded.
        if (!allowBondedDevice) {
            try {
                BluetoothManager manager = (BluetoothManager) Doraemon.getContext()
                        .getSystemService(Context.BLUETOOTH_SERVICE);
                if (manager == null) {
                    QuabezoTraceUtils.i(TAG, "[checkBluetoothBonded] failed: manager null");
                } else {
                    BluetoothAdapter bluetoothAdapter = manager.getAdapter();
                    if (bluetoothAdapter == null) {
                        QuabezoTraceUtils.i(TAG, "[checkBluetoothBonded] failed: adapter null");
                    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && ActivityCompat.checkSelfPermission(
                            Doraemon.getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                            != PackageManager.PERMISSION_GRANTED) {
                        QuabezoTraceUtils.i(TAG, "[checkBluetoothBonded] failed: no permission");
                    } else {
                        Set<BluetoothDevice> devices = bluetoothAdapter.getBondedDevices();
                        if (devices != null) {
                            for (BluetoothDevice d : devices) {
                                if (d.getAddress().equals(device.getAddress())
                                        && TextUtils.equals(d.getName(), device.getName())) {
                                    QuabezoTraceUtils.i(TAG, "[checkBluetoothBonded] has bonded name:" + d.getName() + " address:" + d.getAddress());
                                    QuabezoAlarmUtil.alarmBondedDevice();
                                    bondedDevice =  d;
                                    break;
                                }else if(d.getName() != null && d.getName().contains("DingTalk") && d.getName().contains("A1")){
                                    QuabezoTraceUtils.i(TAG, "[checkBluetoothBonded] find A1:" + d.getName() + " address:" + d.getAddress());
                                }
                            }
                        }
                        if (bondedDevice == null) {
                            QuabezoTraceUtils.i(TAG, "[checkBluetoothBonded] not bonded ");
                        }
                    }
                }
            }catch (Exception e) {
                QuabezoTraceUtils.i(TAG, "[checkBluetoothBonded] exception:" + Log.getStackTraceString(e));
                QuabezoTraceUtils.i(TAG, "[checkBluetoothBonded] not bonded ");
            } catch (Throwable t) {
                QuabezoTraceUtils.i(TAG, "[checkBluetoothBonded] exception:" + Log.getStackTraceString(t));
                QuabezoTraceUtils.i(TAG, "[checkBluetoothBonded] not bonded ");
            }
        } else {
            QuabezoTraceUtils.i(TAG, "[connectToDevice] allow bonded device");
        }

        // A refused device never reaches connectGatt; observers get Disconnected with
        // disconnectReason "bonded" set just before.
        if (bondedDevice != null) {
            QuabezoTraceUtils.i(TAG, "[connectToDevice] failed: has bonded");
            disconnectReason = QuabezoConst.DISCONNECT_REASON_BONDED;
            connecting = false;
            connectionState.set(ConnectionState.Disconnected);
            return false;
        } else {
            connectGatt(device);
        }

        if (gatt == null) {
            QuabezoTraceUtils.i(TAG, "[connectToDevice] bluetoothGatt is null!");
            return false;
        }

        return true;
    }

    public String getDisconnectReason() {
        return disconnectReason;
    }

    public void setRawDataListener(@Nullable RawDataListener listener){
        rawDataListener = listener;
    }

    /** 将 16 位 UUID 扩展为蓝牙基础 UUID 字符串。 */
    public static String toBluetoothUuid(String uuid16){
        // For example, "2902" yields "00002902-0000-1000-8000-00805f9b34fb"; the input must be
        // four hex digits for UUID.fromString to accept the result.
        return "0000" + uuid16 + "-0000-1000-8000-00805f9b34fb";
    }

    /**
     * 注册状态广播接收器，以监控蓝牙开关状态。
     * 仅注册一次；如果已注册，则不影响。
     */
    public synchronized void registerStateReceiver() {
        if (receiverRegistered) {
            return;
        }
        Doraemon.getContext().registerReceiver(
                stateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        receiverRegistered = true;
    }

    /** 取消注册状态广播接收器。安全性：先检查再取消注册。 */
    public synchronized void unregisterStateReceiver() {
        if (!receiverRegistered) {
            return;
        }
        Doraemon.getContext().unregisterReceiver(stateReceiver);
        receiverRegistered = false;
    }

    /**
     * Stops the old sender first so no frame can be written to the previous link, then opens a
     * direct LE connection with autoConnect false. The previous gatt, if any, is closed before
     * being replaced, and its later callbacks fail the identity checks.
     */
    public synchronized void connectGatt(BluetoothDevice device) {
        stopFrameSender();
        sendCharacteristic = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
        registerStateReceiver();
        QuabezoTraceUtils.i(TAG, "[realConnect] new api device: " + device.getAddress());
        gatt = device.connectGatt(
                Doraemon.getContext(),
                false,
                gattCallback,
                BluetoothDevice.TRANSPORT_LE);
        // When connectGatt returns null, the receiver is unregistered so it does not stay
        // registered for a link that does not exist; callers detect the failure through gatt being
        // null.
        if (gatt == null) {
            unregisterStateReceiver();
            return;
        }
    }

    /** 关闭 BLE 连接并清理资源。 */
    public synchronized void close(String reason) {
        // Stops the sender before closing gatt so no write is submitted to a closed object.
        // Nulling gatt invalidates every pending callback and the delayed runnables, and clearing
        // connectDevice stops a queued reconnect. mtuSizes is left as is, and callers that need a
        // reason must set disconnectReason after this call.
        QuabezoTraceUtils.i(TAG, "[close] reason: " + reason);
        stopFrameSender();
        unregisterStateReceiver();
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
        disconnectReason = null;
        sendCharacteristic = null;
        connectDevice = null;
        connecting = false;
    }

    /**
     * Each state-changing handler takes the outer instance lock and returns early unless its gatt
     * is the current one, so callbacks from a replaced link cannot change fields for the new one.
     */
    private class GattCallback extends BluetoothGattCallback {
        @Override
        public final void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            synchronized (BleDeviceConnection.this) {
                if (gatt == BleDeviceConnection.this.gatt && sendCharacteristic != null
                        && characteristic.getInstanceId() == sendCharacteristic.getInstanceId()) {
                    BleFrameSender sender = frameSender;
                    if (sender != null) {
                        sender.onWriteResult(status);
                    }
                }
            }
        }

        @Override
        public final void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            QuabezoTraceUtils.i(TAG, "[onMtuChanged] device:" + gatt.getDevice() + " mtu:" + mtu
                    + " status:" + status + "-" + Thread.currentThread().getName());
            synchronized (BleDeviceConnection.this) {
                if (gatt != BleDeviceConnection.this.gatt) {
                    return;
                }
                BluetoothDevice device = gatt.getDevice();
                int effectiveMtu = mtu >= 23 ? mtu - 3 : 20;
                QuabezoTraceUtils.i(TAG, "[putMTU] device: " + device + " mtu: " + effectiveMtu);
                BleDeviceConnection.this.mtuSizes.put(device, effectiveMtu);
                gatt.discoverServices();
            }
        }

        @Override
        public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (BleDeviceConnection.this) {
                if (gatt != BleDeviceConnection.this.gatt) {
                    return;
                }
                handleServicesDiscovered(gatt, status);
            }
        }

        @Override
        public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // 检查 gatt 是否属于当前正在连接的实例，忽略旧实例的回调。
            final boolean disconnected;
            synchronized (BleDeviceConnection.this) {
                if (gatt != BleDeviceConnection.this.gatt) {
                    return;
                }
                disconnected = handleConnectionStateChange(gatt, status, newState);
            }
            if (disconnected) {
                connectionState.set(ConnectionState.Disconnected);
            }
        }

        /**
         * Both overloads route to dispatchRawData; the older one reads the value from the
         * characteristic, while the newer one receives the bytes directly.
         */
        @Override public final void onCharacteristicChanged(BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic) {
            dispatchRawData(characteristic.getValue());
        }

        @Override public final void onCharacteristicChanged(BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value) {
            dispatchRawData(value);
        }

        /**
         * 将收到的原始 BLE 数据分发到已注册的监听器。
         */
        private void dispatchRawData(byte[] data) {
            if (data == null || data.length == 0) {
                QuabezoTraceUtils.i(TAG, "[onCharacteristicChanged] Received data is empty!");
                return;
            }
            // 仅每 500 包记录一次数据长度，不记录数据内容。
            if ((rawDataCount++) % 500 == 0) {
                // Because the count is incremented after the test, notifications 0, 500, 1000 and
                // so on are logged.
                QuabezoTraceUtils.i(TAG, "[onCharacteristicChanged] Received data len: " + data.length);
            }
            RawDataListener listener = rawDataListener;
            if (listener != null) {
                listener.onRawData(data);
            }
        }

        @Override public final void onCharacteristicRead(BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
        }
        @Override public final void onCharacteristicRead(BluetoothGatt gatt, @NonNull BluetoothGattCharacteristic characteristic, @NonNull byte[] value, int status) {
            super.onCharacteristicRead(gatt, characteristic, value, status);
        }
        @Override public final void onDescriptorRead(BluetoothGatt gatt, @NonNull BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
            QuabezoTraceUtils.i(TAG, "[onDescriptorRead] status: " + status + " -" + Thread.currentThread().getName());
        }
        @Override public final void onDescriptorRead(BluetoothGatt gatt, @NonNull BluetoothGattDescriptor descriptor, int status, @NonNull byte[] value) {
            super.onDescriptorRead(gatt, descriptor, status, value);
            QuabezoTraceUtils.i(TAG, "[onDescriptorRead] status: " + status + " -" + Thread.currentThread().getName());
        }
        @Override public final void onPhyRead(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyRead(gatt, txPhy, rxPhy, status);
            QuabezoTraceUtils.i(TAG, "[onPhyRead] txPhy: " + txPhy + " rxPhy: " + rxPhy + " status: " + status);
        }

        @Override public final void onPhyUpdate(BluetoothGatt gatt, int txPhy, int rxPhy, int status) {
            super.onPhyUpdate(gatt, txPhy, rxPhy, status);
            QuabezoTraceUtils.i(TAG, "[onPhyUpdate] txPhy: " + txPhy + " rxPhy: " + rxPhy + " status: " + status);
        }

        @Override public final void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override public final void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
            QuabezoTraceUtils.i(TAG, "[onReliableWriteCompleted]");
        }

        /**
         * Only a write to the notification config descriptor marks the link ready; the write
         * status is only logged, and markNotifyEnabled drops the call if this gatt is no longer
         * current.
         */
        @Override public final void onDescriptorWrite(BluetoothGatt gatt, @NonNull BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            QuabezoTraceUtils.i(TAG, "[onDescriptorWrite] status: " + status + " -" + Thread.currentThread().getName());
            // only the "notify" descriptor with the specific UUID is accepted
            if (descriptor != null && cccdUuid.equals(descriptor.getUuid())) {
                markNotifyEnabled(gatt);
            }
        }

        @Override public final void onServiceChanged(BluetoothGatt gatt) {
            super.onServiceChanged(gatt);
            QuabezoTraceUtils.i(TAG, "[onServiceChanged]");
        }

        /**
         * 处理连接状态变化，返回 true 表示连接已断开且不再重试。
         */
        private boolean handleConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // On connect, 20 is seeded before requesting an MTU of 512 so getMtuSize has an entry
            // even if negotiation never answers. On disconnect, this gatt is closed here, and the
            // code either schedules a reconnect and returns false, or clears link state and
            // returns true so the caller publishes Disconnected.
            QuabezoTraceUtils.i(TAG, "[onConnectionStateChange] addr: " + gatt.getDevice().getAddress() + " status: " + status + " newState: " + newState);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                linkEstablished = true;
                notifyEnabled = false;
                QuabezoTraceUtils.i(TAG, "[onConnectionStateChange] request mtu");
                putMTU(gatt.getDevice(), 20);
                gatt.requestMtu(512);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                BleDeviceConnection.this.mtuSizes.remove(gatt.getDevice());
                QuabezoTraceUtils.i(TAG, "[onConnectionStateChange] Disconnected from GATT server mConnectDevice: "
                        + BleDeviceConnection.this.connectDevice + "-" + gatt.getDevice() + " mMTUSizeMap.size: " + BleDeviceConnection.this.mtuSizes.size());
                gatt.close();

                String refreshCacheResult;
                // A reconnect happens only for these three status codes, while an attempt is in
                // progress, before the link was ever established, and with retries left. For
                // example, failures seen with retryCount 0, 1 and 2 each schedule a reconnect, and
                // the failure after the third reconnect takes the final path.
                if ((status == 133 || status == 22 || status == 18)
                        && connecting &&
                        !linkEstablished && connectDevice != null && retryCount < 3) {
                    if (!refreshCacheCapable) {
                        refreshCacheResult = "[refreshDeviceCache] disabled by device capability";
                    } else {
                        boolean result = false;
                        try {
                            // refresh is not part of the public BluetoothGatt API, so it is looked
                            // up by reflection; its result and any exception are only logged, and
                            // the reconnect is scheduled either way.
                            Method refresh = gatt.getClass().getMethod("refresh");
                            if (refresh != null) {
                                result = (boolean) refresh.invoke(gatt);
                            }
                        } catch (Exception e) {
                            refreshCacheResult = "[refreshDeviceCache] exception:" + Log.getStackTraceString(e);
                            QuabezoTraceUtils.i(TAG, refreshCacheResult);
                        }
                        refreshCacheResult = "[refreshDeviceCache] :" + result;
                    }
                    QuabezoTraceUtils.i(TAG, refreshCacheResult);
                    // The reconnect runs 1000 ms later on the main looper and re-checks its
                    // conditions, because close or a new directConnectByMac may have run in the
                    // meantime. Nulling connectDevice or clearing connecting cancels it.
                    MainLooperHandler.instance().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            synchronized (BleDeviceConnection.this) {
                                if (gatt == BleDeviceConnection.this.gatt
                                        && connecting && !linkEstablished && connectDevice != null) {
                                    connectGatt(connectDevice);
                                    retryCount++;
                                    QuabezoTraceUtils.i(TAG, "[onConnectionStateChange] retry: " + connectDevice.getAddress() + " times:" + retryCount);
                                }
                            }
                        }
                    }, 1000);
                    QuabezoTraceUtils.i(TAG, "[onConnectionStateChange] delay retry: " + connectDevice.getAddress() + " times:" + retryCount);
                } else {
                    // Final path: sends are blocked and the receiver and sender are torn down, but
                    // gatt still refers to the closed object until the next connectGatt or close.
                    sendCharacteristic = null;
                    connecting = false;
                    notifyEnabled = false;
                    unregisterStateReceiver();
                    stopFrameSender();
                    return true;
                }
            }

            return false;
        }

        /**
         * Does nothing when status is not GATT_SUCCESS. A missing service or characteristic
         * returns early with sendCharacteristic still null, so Connected is never published for
         * that link.
         */
        private void handleServicesDiscovered(BluetoothGatt gatt, int status) {
            QuabezoTraceUtils.i(TAG, "[onServicesDiscovered] addr: " + gatt.getDevice().getAddress()+" status: "+status);

            // Iterate all discovered services and print them to confirm the OS sees them
            // 遍历所有发现的服务并打印，以确认操作系统能够看到
            if (status == BluetoothGatt.GATT_SUCCESS) {
                int index = 0;
                for (BluetoothGattService discoveredService : gatt.getServices()) {
                    QuabezoTraceUtils.i(TAG, "Services discovered "
                            + "uuid: " + discoveredService.getUuid().toString()
                            + " type: " + discoveredService.getType()
                            +" index: "+index);
                    ++index;
                }

                BluetoothGattService service = gatt.getService(serviceUuid);
                if (service == null) {
                    QuabezoTraceUtils.i(TAG, "[onServicesDiscovered] getService null!");
                    return;
                }
                QuabezoTraceUtils.i(TAG, "[onServicesDiscovered] SERVICE_UUID: " + serviceUuid);

                BluetoothGattCharacteristic sendCharacteristic = service.getCharacteristic(sendCharUuid);
                if (sendCharacteristic == null) {
                    QuabezoTraceUtils.i(TAG, "[onServicesDiscovered] sendCharacteristic is null!");
                    return;
                }
                QuabezoTraceUtils.i(TAG, "[onServicesDiscovered] characteristic SEND_CHARACTERISTIC_UUID: " + sendCharUuid);

                // Extract the characteristic for receiving data
                // 提取特征以接收数据
                BluetoothGattCharacteristic recvCharacteristic = service.getCharacteristic(recvCharUuid);
                if(recvCharacteristic == null)
                {
                    QuabezoTraceUtils.i(TAG, "[onServicesDiscovered] recvCharacteristic is null!");
                    return;
                }
                QuabezoTraceUtils.i(TAG, "[onServicesDiscovered] characteristic RECV_CHARACTERISTIC_UUID: " + recvCharUuid+" send properties: "+(sendCharacteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE));

                // Assigned before notifications are enabled, so once Connected is published,
                // sendBleMessage already has a characteristic to write to.
                BleDeviceConnection.this.sendCharacteristic = sendCharacteristic;

                // 兜底，防止 CCCD 回调丢失时连接状态锁死
                notifyEnable(recvCharacteristic, recvCharUuid);
                // If the notification config write has not confirmed after 1000 ms, the link is
                // marked ready anyway; markNotifyEnabled ignores the call when the link was
                // replaced, and the notifyEnabled check makes it harmless after a real
                // confirmation.
                MainLooperHandler.instance().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!notifyEnabled && connecting) {
                            QuabezoTraceUtils.i(TAG, "[onServicesDiscovered] CCCD callback timeout, enter CONNECT by fallback");
                            markNotifyEnabled(gatt);
                        }
                    }
                }, 1000);
            }
        }
    }

    /**
     * The check and set happen under the lock, so exactly one caller among the descriptor
     * callback, the fallback timer and the no-descriptor path publishes Connected for a link.
     * Publishing happens outside the lock.
     */
    public void markNotifyEnabled(BluetoothGatt gatt) {
        synchronized (BleDeviceConnection.this) {
            if (gatt != BleDeviceConnection.this.gatt || notifyEnabled) {
                return;
            }
            notifyEnabled = true;
        }
        connectionState.set(ConnectionState.Connected);
    }

    /**
     * Posted to the main looper because sender callbacks may run on the sender's own thread. The
     * identity check makes a late failure from an old sender or gatt do nothing, and the reason is
     * set after close because close clears it.
     */
    public void closeOnSendFailure(BleFrameSender sender, BluetoothGatt gatt, String reason) {
        MainLooperHandler.instance().post(() -> {
            synchronized (BleDeviceConnection.this) {
                if (sender != frameSender || gatt != BleDeviceConnection.this.gatt) {
                    return;
                }
                QuabezoTraceUtils.w(TAG, "[sendFailed] close connection: ", reason);
                close(reason);
                disconnectReason = reason;
            }
            connectionState.set(ConnectionState.Disconnected);
        });
    }

    /**
     * Calling stop and dropping the reference together means sendBleMessage always builds a fresh
     * sender on its next call.
     */
    public synchronized void stopFrameSender() {
        if (frameSender != null) {
            frameSender.stop();
            frameSender = null;
        }
    }

    /**
     * Called under the lock from service discovery. Notifications are enabled in two steps: the
     * local setCharacteristicNotification, then writing the enable value to the remote
     * notification config descriptor, whose completion arrives in onDescriptorWrite. A false from
     * the local step returns without marking the link ready, leaving the fallback timer to do it.
     */
    public void notifyEnable(BluetoothGattCharacteristic notificationCharacteristic,UUID charUuid)
    {
        if (gatt == null) {
            QuabezoTraceUtils.i(TAG, "[notifyEnable] mBluetoothGatt is null!");
            return;
        }

        if (notificationCharacteristic == null) {
            QuabezoTraceUtils.i(TAG, "[notifyEnable] characteristic is null!");
            return;
        }

        // 使能本地通知
        // Enable local notifications
        boolean ok = gatt.setCharacteristicNotification(notificationCharacteristic, true);
        if (!ok) {
            QuabezoTraceUtils.i(TAG, "[notifyEnable] setCharacteristicNotification failed!");
            return;
        }

        BluetoothGattDescriptor descriptor = notificationCharacteristic.getDescriptor(cccdUuid);
        if (descriptor != null) {
            if (gatt != null) {
                // API 33 added a writeDescriptor overload that takes the value directly; older
                // levels must set the value on the descriptor first. The return value is not
                // checked in either branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    // API ≥ 33 的新接口
                    gatt.writeDescriptor(descriptor, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                } else {
                    // API < 33 的旧接口
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        } else {
            // Without that descriptor, no completion callback would mark the link ready, so the
            // enable value is written to every descriptor and Connected is published at once.
            QuabezoTraceUtils.i(TAG, "[notifyEnable] CCCD not found, write all descriptors and connect directly");
            for (BluetoothGattDescriptor desc : notificationCharacteristic.getDescriptors()) {
                if (desc != null && gatt != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // API ≥ 33 的新接口
                        gatt.writeDescriptor(desc, BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    } else {
                        // API < 33 的旧接口
                        desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(desc);
                    }
                }
            }
            markNotifyEnabled(gatt);
        }
        QuabezoTraceUtils.i(TAG, "[notifyEnable] mBluetoothGatt.writeDescriptor done!");
    }

    /**
     * Acts only on STATE_OFF; intermediate states and a missing extra, which defaults to ERROR,
     * are ignored.
     */
    private class BluetoothStateReceiver extends BroadcastReceiver{
        @Override
        public final void onReceive(Context context, Intent intent) {
            if (!BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                return;
            }
            int state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            if (state != BluetoothAdapter.STATE_OFF) {
                return;
            }
            QuabezoTraceUtils.i(TAG, "[ACTION_STATE_CHANGED] bluetooth off, close GATT actively");
            // The MTU entry is removed before close, because close nulls connectDevice and the key
            // would then be lost.
            if (connectDevice != null) {
                mtuSizes.remove(connectDevice);
            }
            close("ble_state_off");
            notifyEnabled = false;
            stopFrameSender();
            connectionState.set(ConnectionState.Disconnected);
        }
    }

    public int getLastSentDataLen(){
        return lastSentLength;
    }

    /**
     * Asks the system BluetoothManager for the GATT state of the target instead of trusting
     * internal flags; it returns false when there is no target device or no manager.
     */
    public boolean isBleConnect()
    {
        BluetoothManager manager = (BluetoothManager) Doraemon.getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        if (manager != null && connectDevice != null) {
            int currentState = manager.getConnectionState(connectDevice, BluetoothProfile.GATT);
            QuabezoTraceUtils.i(TAG, "[isBleConnect] current state: " + currentState+" STATE_CONNECTED=="+BluetoothProfile.STATE_CONNECTED);
            return currentState == BluetoothProfile.STATE_CONNECTED;
        } else {
            QuabezoTraceUtils.i(TAG, "[isBleConnect] return false! bluetoothManager: " + manager + " mConnectDevice: " + connectDevice);
            return false;
        }
    }

    public boolean isBleConnecting(){
        return connecting;
    }

    private void putMTU(BluetoothDevice bluetoothDevice,int mtu){
        QuabezoTraceUtils.i(TAG,"[putMTU] device: "+bluetoothDevice+" mtu: "+mtu);
        mtuSizes.put(bluetoothDevice,mtu);
    }

    public BluetoothDevice getConnectDevice() {
        return connectDevice;
    }

    public long getStartConnectTime() {
        return 0L;
    }

    /**
     * Returns null unless the system currently reports the target as connected.
     */
    public String getBleName(){
        String name = null;
        if(isBleConnect() && connectDevice != null) {
            name = connectDevice.getName();
        }
        return name;
    }

    public int getCurrentMtuSize(){
        return getMtuSize(BleDeviceConnection.this.connectDevice);
    }

    /**
     * Refuses data until discovery has set sendCharacteristic and when data is empty. The frame
     * size is the stored MTU payload capped at 512, for example 244 for a negotiated 247. The
     * sender is created once per link and captures the gatt and characteristic in effect at that
     * time.
     */
    public synchronized boolean sendBleMessage(byte[] data, String reason) {
        if (sendCharacteristic == null ) {
            QuabezoTraceUtils.i(TAG, "[sendBleMessage] bluetoothGattCharacteristic is empty!");
            return false;
        }

        if (data == null || data.length == 0) {
            QuabezoTraceUtils.i(TAG, "[sendBleMessage] data is empty!");
            return false;
        }

        final int mtuSize = Math.min(getMtuSize(connectDevice), 512);
        // The OTA flag is only included in the trace line here; it matters in sendFrame.
        final boolean isOTA = DeviceStatusModel.isOta();
        if(QuabezoTraceUtils.enableTransferTrace())
            QuabezoTraceUtils.d(TAG,"[sendBleMessage] data len: ", data.length, ", mtuSize: ", mtuSize, ", reason: ", reason + " isOTA: " +isOTA);

        final BluetoothGatt gatt = this.gatt;
        if (gatt == null) {
            return false;
        }
        if (frameSender == null) {
            final BluetoothGattCharacteristic characteristic = sendCharacteristic;
            frameSender = new BleFrameSender(
                    new BleFrameSender.BleSendCallback() {
                        @Override
                        public boolean onSendData(BleFrameSender sender, byte[] frameData) throws InterruptedException {
                            return sendFrame(BleDeviceConnection.this, frameData, sender, gatt, characteristic);
                        }

                        @Override
                        public void onSendFailed(BleFrameSender sender, String reason) {
                            closeOnSendFailure(sender, gatt, reason);
                        }
                    },
                    sendBytesPerSecond);
        }
        // The return value is addFrame's result, so true means the data was accepted by the
        // sender, not that it was written to the device.
        return frameSender.addFrame(data, mtuSize);
    }

    /**
     * Makes up to MAX_RETRY attempts to submit one frame. The lock is held only while checking
     * identity and calling writeCharacteristic, and is released during the sleep. It returns false
     * without retrying when the sender, gatt or characteristic were replaced or the permission is
     * missing, and throws InterruptedException when the sender thread is interrupted. True means
     * the stack accepted the write; completion comes later through onCharacteristicWrite.
     */
    public static boolean sendFrame(
            BleDeviceConnection connection,
            byte[] frameData,
            BleFrameSender sender,
            BluetoothGatt gatt,
            BluetoothGattCharacteristic characteristic) throws InterruptedException {
        for (int attempt = 0; attempt < MAX_RETRY; attempt++) {
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException("BLE sender stopped");
            }
            int status;
            synchronized (connection) {
                if (sender != connection.frameSender
                        || gatt != connection.gatt
                        || characteristic != connection.sendCharacteristic) {
                    return false;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && ActivityCompat.checkSelfPermission(
                        Doraemon.getContext(), Manifest.permission.BLUETOOTH_CONNECT)
                        != PackageManager.PERMISSION_GRANTED) {
                    QuabezoTraceUtils.w(TAG, "[sendBleMessage] missing BLUETOOTH_CONNECT permission");
                    return false;
                }
                // On API 33 and above, writeCharacteristic returns a status code; below that, the
                // boolean result is mapped to SUCCESS or -1 so both paths share one check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    status = gatt.writeCharacteristic(
                            characteristic,
                            frameData,
                            characteristic.getWriteType());
                } else {
                    characteristic.setValue(frameData);
                    status = gatt.writeCharacteristic(characteristic)
                            ? BluetoothStatusCodes.SUCCESS
                            : -1;
                }
            }
            if (status == BluetoothStatusCodes.SUCCESS) {
                connection.lastSentLength = frameData.length;
                return true;
            }
            QuabezoTraceUtils.w(TAG,
                    "[sendBleMessage] submit failed status: ", status,
                    " len: ", frameData.length,
                    " attempt: ", attempt + 1,
                    " retryIntervalMs: ", RETRY_INTERVAL_MS);
            // On the last failed attempt during OTA, about half the frame size is recorded,
            // counting the 3-byte header: a 247-byte frame gives (250/2)-3 = 122, and a 40-byte
            // frame gives 18, which is raised to the floor of 20.
            if (attempt == MAX_RETRY - 1 && DeviceStatusModel.isOta()) {
                // OTA 时记录减半后的重试 MTU
                connection.retryMtuSize = Math.max(20, ((frameData.length + 3) / 2) - 3);
            }
            // API ≥ 33 上仅在栈忙时重试
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && status != BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY)
                    || attempt == MAX_RETRY - 1) {
                // On API 33 and above, only a busy status is retried; below API 33, any failure is
                // retried after RETRY_INTERVAL_MS, until the third attempt.
                break;
            }
            Thread.sleep(RETRY_INTERVAL_MS);
        }
        // An alarm is raised for a failed frame only while OTA is active; other send failures are
        // only logged.
        if (DeviceStatusModel.isOta()) {
            QuabezoAlarmUtil.alarmBleOtaFail(new HashMap<>(), "sendBleMessage error len:" + frameData.length);
        }
        return false;
    }

    public int getRetryMtuSize(){
        return retryMtuSize;
    }
}
