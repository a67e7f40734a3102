/*
 * Runs a BLE scan for a JS bridge and hands the devices it finds to listeners in batches.
 * openBluetoothAdapter must be called first, because it registers the adapter-state listener and
 * sets initialized, and startDiscovery checks that flag. During a scan, each parsed advertisement
 * is posted to the main-thread handler. Pending entries then go to the DeviceFoundListener every
 * flushIntervalMs, and getDevices returns a copy of deviceCache. Start, stop and the scan
 * callbacks share the discovering flag and the identity of scanCallback, so a stopped or replaced
 * scan cannot report a late success or failure to its caller.
 */
package com.obtaren.qwnote.iot.jsapi;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import app.logging.StringSets;
import paired.PairedDevices;
import scan.ScanListener;
import scanresult.ScanResultRunnable;
import com.obtaren.qwnote.iot.jsapi.BluetoothStateListener;
import app.ble.ScannerDelegate;
import bluetooth2.BluetoothContext;
import kit.BluetoothStateReceiver;
import ble.BleDevice2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Native BLE scan service for EAPP JSAPI:
 * - openBluetoothAdapter: prepare {@link BluetoothContext} and the adapter-state receiver.
 * - startDiscovery: start BLE scan (with optional service-uuid / allow-duplicates filtering).
 * - getDevices: return accumulated scan results.
 * - stopDiscovery / closeBluetoothAdapter: tear down scan and receiver registration.
 */
public class EappScanService {

    private static final String TAG = "EappScanService";

    /**
     * Error code passed to onFailed when openBluetoothAdapter has not run first; startDiscovery
     * also passes 2 when the adapter is off and 5 when the scan could not begin.
     */
    public static final int START_FAILED_NOT_INITIALIZED = -1;

    /**
     * Device-found listener for native scan results.
     */
    public interface DeviceFoundListener {
        void onDeviceFound(List<JSONObject> devices);
    }

    /**
     * Start/stop lifecycle callback.
     */
    public interface DiscoveryCallback {
        /**
         * The argument is true when a new scan was started and false when one was already running,
         * in which case the new options are ignored.
         */
        void onSuccess(boolean accepted);
        void onFailed(int errCode);
        /** Called when a started discovery is stopped. */
        void onStopped();
    }

    /** Ids (8 hex chars at offset 18 of the manufacturer data) accepted when filtering by the FE3C service. */
    public static final HashSet serviceIds = new HashSet<>();

    static {
        // The six ids are stored in lowercase, and parseScanResult lowercases the extracted id
        // before it looks it up, so matching ignores case.
        StringSets.addEach(serviceIds, "00000567", "00000568", "00000585", "00000587");
        serviceIds.add("000005a6");
        serviceIds.add("000005c5");
    }

    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Insertion order is kept, so getDevices lists devices in the order they were first put in;
     * the map is emptied at each start and on close.
     */
    public final LinkedHashMap deviceCache = new LinkedHashMap<>();
    /**
     * Entries waiting for the next flush; flushPendingDevices empties this map each time it
     * delivers a batch.
     */
    public final LinkedHashMap pendingDevices = new LinkedHashMap<>();
    public final PairedDevices bondedDevices;
    public boolean initialized = false;
    public boolean discovering = false;
    public boolean allowDuplicates = false;
    public boolean filterByService = false;
    /**
     * Delay in milliseconds between flushes; startDiscovery uses 30 when the requested interval is
     * zero or negative.
     */
    public long flushIntervalMs = 30L;

    public DeviceFoundListener deviceFoundListener;
    public ScanListener scanCallback;
    public DiscoveryCallback discoveryCallback;

    public final Runnable flushRunnable = new Runnable() {
        @Override
        public final void run() {
            EappScanService.this.flushPendingDevices();
            // The runnable reschedules itself only while a scan is running; stopDiscovery both
            // clears the flag and removes any queued run.
            if (discovering) {
                handler.postDelayed(this, flushIntervalMs);
            }
        }
    };

    public final BluetoothStateListener bluetoothStateListener = new BluetoothStateListener() {
        @Override
        public final void onConnectionChanged(boolean enabled) {
            // If the adapter is turned off, the active scan ends and its DiscoveryCallback gets
            // onStopped.
            if (!enabled) {
                EappScanService.this.stopDiscovery();
            }
        }
    };

    public EappScanService(Context context) {
        this.context = context.getApplicationContext();
        this.bondedDevices = new PairedDevices(this.context);
        Log.i(TAG, "ctor context=" + this.context);
        // BluetoothContext is set up when the service is created, so its listeners, bridge and
        // scanner fields can be used by the later calls.
        BluetoothContext.init();
        Log.i(TAG, "BluetoothKit.init done");
    }

    public boolean isSupportBLE() {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public boolean hasBluetoothConnectPermission() {
        // Before Android 12 (S) no runtime connect permission exists, so the check passes by
        // default there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S
                || context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    public boolean isBluetoothOn() {
        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager == null ? null : bluetoothManager.getAdapter();
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    public void setDeviceFoundListener(DeviceFoundListener listener) {
        this.deviceFoundListener = listener;
        Log.i(TAG, "setDeviceFoundListener listener=" + (listener != null));
    }

    public void openBluetoothAdapter() {
        Log.i(TAG, "openBluetoothAdapter before isInit=" + initialized
                + " bluetoothOn=" + isBluetoothOn()
                + " support=" + isSupportBLE());
        // Removing before adding means repeated open calls leave exactly one registration of this
        // listener.
        BluetoothContext.listeners.remove(this.bluetoothStateListener);
        if (!BluetoothContext.listeners.contains(this.bluetoothStateListener)) {
            BluetoothContext.listeners.add(this.bluetoothStateListener);
        }
        // The receiver is stored in a static field and registered once per process;
        // closeBluetoothAdapter does not unregister it.
        if (BluetoothContext.bridge == null) {
            BluetoothStateReceiver bridge = new BluetoothStateReceiver(); BluetoothContext.bridge = bridge;
            android.content.IntentFilter filter = new android.content.IntentFilter();
            filter.addAction(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED);
            context.registerReceiver(bridge, filter);
        }
        initialized = true;
        Log.i(TAG, "openBluetoothAdapter after isInit=" + initialized);
    }

    public void startDiscovery(boolean allowDuplicates, List<String> serviceUuids, int interval, DiscoveryCallback callback) {
        Log.i(TAG, "startDiscovery enter isInit=" + initialized
                + " bluetoothOn=" + isBluetoothOn()
                + " discovering=" + discovering
                + " allowDup=" + allowDuplicates
                + " interval=" + interval
                + " services=" + serviceUuids);
        if (!initialized) {
            Log.i(TAG, "startDiscovery reject not init");
            callback.onFailed(START_FAILED_NOT_INITIALIZED);
            return;
        }
        if (!isBluetoothOn()) {
            Log.i(TAG, "startDiscovery reject bluetooth off");
            callback.onFailed(2);
            return;
        }
        // A second start while a scan is running reports success without restarting, so the new
        // allowDuplicates, uuid and interval values are not applied.
        if (discovering) {
            Log.i(TAG, "startDiscovery already discovering");
            callback.onSuccess(false);
            return;
        }

        this.allowDuplicates = allowDuplicates;
        // Only the "FE3C" service id (dashes ignored, any case) turns on manufacturer-data filtering.
        boolean wantsStrictFe3c = false;
        if (serviceUuids != null && !serviceUuids.isEmpty()) {
            for (String serviceUuid : serviceUuids) {
                if (serviceUuid != null && serviceUuid.replace("-", "").equalsIgnoreCase("FE3C")) {
                    wantsStrictFe3c = true;
                    break;
                }
            }
        }
        this.filterByService = wantsStrictFe3c;
        // Example: an interval of 100 gives flushes every 100 ms, and 0 or -5 gives the default of
        // 30 ms.
        this.flushIntervalMs = interval > 0L ? (long) interval : 30L;
        // A flush that was queued earlier is cancelled, and both maps are emptied, so results from
        // an earlier scan cannot leak into this one.
        handler.removeCallbacks(flushRunnable);
        deviceCache.clear();
        pendingDevices.clear();

        // This flag makes sure the caller gets at most one of onFailed or onSuccess(true) from
        // this start, even when a failure and the start runnable race.
        AtomicBoolean callbackDone = new AtomicBoolean(false);
        ScanListener scanListener = new ScanListener() {
            @Override
            public final void onScanFailed(int errorCode) {
                Log.i(TAG, "onScanFailed errorCode=" + errorCode);
                // Failures from a listener that is no longer current are ignored; a failure after
                // the outcome was already reported ends the scan with onStopped.
                if (scanCallback != this) {
                    return;
                }
                discovering = false;
                scanCallback = null;
                discoveryCallback = null;
                handler.removeCallbacks(flushRunnable);
                pendingDevices.clear();
                if (callbackDone.compareAndSet(false, true)) {
                    callback.onFailed(errorCode);
                } else {
                    callback.onStopped();
                }
            }

            @Override
            public final void onScanResult(BluetoothDevice result, int rssi, byte[] scanRecord) {
                Log.i(TAG, "onScanResult device=" + (result == null ? "null" : result.getAddress())
                        + " rssi=" + rssi
                        + " recordLen=" + (scanRecord == null ? 0 : scanRecord.length));
                parseScanResult(EappScanService.this, this, result, rssi, scanRecord);
            }
        };
        // State is published before the scan actually starts, so a stopDiscovery or a new
        // startDiscovery that comes in between can be detected by the start runnable.
        scanCallback = scanListener;
        discoveryCallback = callback;
        discovering = true;
        handler.postDelayed(flushRunnable, flushIntervalMs);
        Log.i(TAG, "startDiscovery schedule BluetoothKit.startScan cb=" + System.identityHashCode(scanListener));

        Runnable startRunnable = new Runnable() {
            @Override
            public final void run() {
                Log.i(TAG, "startDiscovery runnable discovering=" + discovering
                        + " sameCallback=" + (scanCallback == scanListener));
                // If the scan was stopped or replaced before this ran, the start is reported as
                // failed with code 5, unless an outcome was already sent.
                if (!discovering || scanCallback != scanListener) {
                    if (callbackDone.compareAndSet(false, true)) {
                        if (discoveryCallback == callback) {
                            discoveryCallback = null;
                        }
                        callback.onFailed(5);
                    }
                    return;
                }
                ArrayList scanFilters = new ArrayList<>();
                ScannerDelegate scanner = BluetoothContext.scanner;
                if (scanner == null) {
                    // If there is no scanner, the failure goes through the listener itself, which
                    // resets the state and calls onFailed(5).
                    scanListener.onScanFailed(5);
                } else {
                    scanner.startScan(context, scanFilters, scanListener);
                }
                Log.i(TAG, "BluetoothKit.startScan invoked cb=" + System.identityHashCode(scanListener));
                // Success is reported only if no synchronous failure has already consumed the
                // outcome and this listener is still the active one.
                if (discovering && scanCallback == scanListener && callbackDone.compareAndSet(false, true)) {
                    callback.onSuccess(true);
                }
            }
        };
        // On the main thread the scan starts at once; from another thread it is posted, so the
        // start runnable always runs on the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            startRunnable.run();
        } else {
            handler.post(startRunnable);
        }
    }

    public void stopDiscovery() {
        Log.i(TAG, "stopDiscovery enter discovering=" + discovering
                + " callback=" + (scanCallback == null ? "null" : System.identityHashCode(scanCallback)));
        if (!discovering) {
            return;
        }
        // The listener and callback are captured before the fields are cleared, so the right
        // scanner listener is stopped and the right caller gets onStopped.
        ScanListener activeScanCallback = scanCallback;
        DiscoveryCallback activeDiscoveryCallback = discoveryCallback;
        discovering = false;
        scanCallback = null;
        discoveryCallback = null;
        handler.removeCallbacks(flushRunnable);
        pendingDevices.clear();
        if (activeScanCallback != null) {
            ScannerDelegate scanner = BluetoothContext.scanner;
            if (scanner == null) {
                // Since scanCallback is already null at this point, the listener's identity check
                // makes it return early, so the caller only receives onStopped.
                activeScanCallback.onScanFailed(5);
            } else {
                scanner.stopScan(activeScanCallback);
            }
            Log.i(TAG, "BluetoothKit.stopScan invoked");
        }
        if (activeDiscoveryCallback != null) {
            activeDiscoveryCallback.onStopped();
        }
    }

    public void closeBluetoothAdapter() {
        Log.i(TAG, "closeBluetoothAdapter before isInit=" + initialized
                + " discovering=" + discovering
                + " cache=" + deviceCache.size());
        // The flag is cleared first, so a startDiscovery that comes in while teardown is running
        // is rejected as not initialized.
        initialized = false;
        stopDiscovery();
        BluetoothContext.listeners.remove(this.bluetoothStateListener);
        deviceCache.clear();
        pendingDevices.clear();
        Log.i(TAG, "closeBluetoothAdapter after isInit=" + initialized
                + " discovering=" + discovering
                + " cache=" + deviceCache.size());
    }

    public List<JSONObject> getDevices() {
        return new ArrayList<>(deviceCache.values());
    }

    public List<JSONObject> getBluetoothPairs() {
        ArrayList pairs = new ArrayList<>();
        // Without initialization or the connect permission, the result is an empty list and not an
        // error.
        if (!initialized || !hasBluetoothConnectPermission()) return pairs;
        for (BluetoothDevice bluetoothDevice : this.bondedDevices.getPairedDevices()) {
            BleDevice2 bleDevice = BleDevice2.fromDevice(bluetoothDevice);
            if (bleDevice != null) {
                // Bonded devices are not measured by a scan, so their RSSI is reported as 0.
                pairs.add(jsonOf("deviceId", bleDevice.deviceId
                        , "name", bleDevice.name
                        , "deviceName", bleDevice.deviceName
                        , "localName", bleDevice.localName
                        , "RSSI", 0
                        , "manufacturerData", bleDevice.manufacturerData
                        , "advertisData", bleDevice.advertisData));
            }
        }
        Log.i(TAG, "getBluetoothPairs count=" + pairs.size());
        return pairs;
    }

    public boolean isDiscovering() {
        return discovering;
    }

    public boolean isInitialized() {
        return initialized;
    }

    private void flushPendingDevices() {
        DeviceFoundListener listener = deviceFoundListener;
        // When no listener is set, entries are kept and not dropped, and the first flush after a
        // listener is set delivers them all.
        if (listener == null || pendingDevices.isEmpty()) {
            return;
        }
        // The values are copied before the map is cleared, so the listener owns a batch that later
        // scan results cannot change.
        ArrayList batch = new ArrayList<>(pendingDevices.values());
        pendingDevices.clear();
        Log.i(TAG, "flushPendingDevices count=" + batch.size());
        listener.onDeviceFound(batch);
    }

    public static void parseScanResult(EappScanService host, final ScanListener scanCallback, BluetoothDevice device, int rssi, byte[] scanRecord) {
        if (device == null) {
            return;
        }
        String deviceId = device.getAddress();
        String manufacturerData = "";
        int offset = 0;
        if (scanRecord != null) {
            // Only the first manufacturer-specific AD structure (type 0xFF) is used.
            while (offset + 1 < scanRecord.length) {
                // In each AD structure, the length byte counts the type byte plus the data, so the
                // next structure begins at offset + length + 1, and a zero length ends the record.
                int length = scanRecord[offset] & 255;
                if (length == 0) {
                    break;
                }
                int type = scanRecord[offset + 1] & 255;
                if (type == 255 && length >= 3) {
                    int dataStart = offset + 2;
                    // Example: the bytes 03 FF B5 00 give length 3, type 255 and two data bytes,
                    // so the hex is "b500", which becomes "0000b500". Under two data bytes, the
                    // result is left empty.
                    manufacturerData = hexString(scanRecord, dataStart, length - 1);
                    if (manufacturerData != null && manufacturerData.length() >= 4) {
                        if (manufacturerData.startsWith("b500") || manufacturerData.startsWith("00b5")) {
                            manufacturerData = "0000" + manufacturerData;
                        }
                    } else {
                        manufacturerData = "";
                    }
                    break;
                }
                offset += length + 1;
            }
        }
        // With FE3C filtering on, a device is kept only if its hex has at least 26 characters (13
        // bytes), starts with "0001b500" and has an id in serviceIds; with filtering off, every
        // device passes.
        if (host.filterByService && (manufacturerData == null || manufacturerData.length() < 26 || !manufacturerData.startsWith("0001b500") || !serviceIds.contains(manufacturerData.substring(18, 26).toLowerCase(Locale.ROOT)))) {
            return;
        }
        String localName = "";
        if (scanRecord != null) {
            // First shortened (8) or complete (9) local name.
            int nameOffset = 0;
            while (true) {
                if (nameOffset + 1 >= scanRecord.length) break;
                int length = scanRecord[nameOffset] & 255;
                if (length != 0) {
                    int type = scanRecord[nameOffset + 1] & 255;
                    // Structures that are not a name, are too short, or would run past the end of
                    // the record are skipped.
                    if ((type != 8 && type != 9) || length < 2 || nameOffset + 1 + length > scanRecord.length) {
                        nameOffset += length + 1;
                    } else {
                        // The name bytes are the length minus the type byte; for example, 05 09
                        // 'A' 'B' 'C' 'D' gives "ABCD".
                        localName = new String(scanRecord, nameOffset + 2, length - 1, StandardCharsets.UTF_8);
                        break;
                    }
                } else {
                    break;
                }
            }
        }
        JSONObject entry = jsonOf("deviceId", deviceId
                , "name", localName
                , "RSSI", rssi
                , "manufacturerData", manufacturerData);
        // The entry is handed to the main thread together with the listener that produced it, so
        // the rest of its handling runs on the same thread as the start and stop logic.
        host.handler.post(new ScanResultRunnable(host, scanCallback, deviceId, entry));
    }

    /** Builds a JSON object from alternating keys and values; stops at the first value that cannot be put. */
    private static JSONObject jsonOf(Object... keyValues) {
        JSONObject object = new JSONObject();
        // If a key has no value after it, the loop ignores that key; for example, five arguments
        // put only two pairs.
        for (int index = 0; index + 1 < keyValues.length; index += 2) {
            try {
                object.put((String) keyValues[index], keyValues[index + 1]);
            } catch (JSONException e) {
                break;
            }
        }
        return object;
    }

    private static String hexString(byte[] bytes, int start, int length) {
        char[] HEX = "0123456789abcdef".toCharArray();
        StringBuilder sb = new StringBuilder();
        // The bounds checks stop at the end of the array, so a length field longer than the record
        // gives a shorter string and no exception.
        for (int index = start; index < start + length && index >= 0 && index < bytes.length; ++index) {
            // The mask turns a signed byte into 0–255; for example, byte -89 becomes 167, which is
            // written as "a7".
            int b = bytes[index] & 255;
            sb.append(HEX[b >>> 4]).append(HEX[b & 15]);
        }
        return sb.toString();
    }

}
