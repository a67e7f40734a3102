/*
 * Runs the classic Bluetooth flows behind the service facade. Every public request goes through
 * run onto the main looper, the only place where closed and the client are touched, so close and
 * later requests stay in order. preCheck finds a device by MAC, by SN suffix or by exact name
 * among bonded devices and queries it, while connect accepts only a MAC. Both paths check the
 * closed flag, validate input, check adapter availability, then hand the device to the client with
 * a ClassicStateCallback that carries that path's error code.
 */
package com.obtaren.qwnote.quabezo.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obtaren.qwnote.iot.bluetooth.ClassicBluetoothClient;
import com.obtaren.qwnote.iot.callback.Callback;

import java.util.Set;

/**
 * Quabezo Classic Bluetooth connection flow.
 *
 * <p>All requests are run on the main thread.
 */
public final class QuabezoClassicBluetoothServiceImpl implements QuabezoClassicBluetoothService {

    public final Context appContext;
    public final ClassicBluetoothClient client;
    public final BluetoothAdapter bluetoothAdapter;
    /**
     * Bound to the main looper at construction, so posted actions run there no matter which thread
     * built the service.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Only touched on the main thread. */
    public boolean closed;

    public QuabezoClassicBluetoothServiceImpl(Context context) {
        // Keeps the application context instead of the given one, since it outlives any single
        // component.
        this.appContext = context.getApplicationContext();
        this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        this.client = new ClassicBluetoothClient(appContext, bluetoothAdapter);
    }

    /** Queries the connection state of a bonded or addressed device. */
    @Override
    public void preCheck(String devMac,
                         String sn,
                         String devName,
                         Callback<QuabezoClassicBluetoothService.State> callback) {
        run(() -> queryDevice(devMac, sn, devName, callback));
    }

    /** Connects the device with the given MAC address. */
    @Override
    public void connect(String devMac, Callback<QuabezoClassicBluetoothService.State> callback) {
        run(() -> connectByAddress(devMac, callback));
    }

    /** Closes the classic Bluetooth client; later requests are ignored. */
    @Override
    public void close() {
        run(() -> {
            // Set before the client is closed, so any action already queued behind this one
            // returns without touching the client.
            closed = true;
            client.close();
        });
    }

    /** Runs the action directly on the main thread, otherwise posts it there. */
    private void run(Runnable action) {
        // A call from the main thread runs at once, so its callback may fire before preCheck or
        // connect returns; a call from any other thread runs later.
        if (Looper.myLooper() == mainHandler.getLooper()) {
            action.run();
        } else {
            mainHandler.post(action);
        }
    }

    /**
     * Finds the target device by MAC address, or among bonded devices by SN suffix or name,
     * and queries its state.
     *
     * <p>All failures are reported with error code {@code "-1"}.
     */
    private void queryDevice(String devMac,
                             String sn,
                             String devName,
                             Callback callback) {
        // After close the request is dropped and the callback is never called.
        if (closed) return;
        // At least one of the device identifiers must be provided
        if (devMac.isEmpty() && sn.isEmpty() && devName.isEmpty()) {
            callback.onException("-1", "devMac, sn or devName is required");
            return;
        }

        // Permission / bluetooth / Android version gates
        String err = ClassicBluetoothClient.availabilityError(appContext, bluetoothAdapter);
        if (err != null) {
            callback.onException("-1", err);
        }
        // This second check ends the method once the error has been reported.
        if (err != null) return;

        BluetoothDevice device = null;
        // devMac wins when present; otherwise sn is used, and devName only when sn is empty.
        if (devMac.isEmpty()) {
            Set<BluetoothDevice> bondedDevices = bluetoothAdapter.getBondedDevices();
            if (!sn.isEmpty()) {
                // Match by the last five characters of the SN in the device name
                String suffix = sn.substring(Math.max(0, sn.length() - 5));
                String wantedName = "Cleer H1 " + suffix;
                for (BluetoothDevice bondedDevice : bondedDevices) {
                    // Bonded devices can report a null name, and such devices are skipped.
                    String name = bondedDevice.getName();
                    if (name != null && name.contains(wantedName)) {
                        device = bondedDevice;
                        break;
                    }
                }
                if (device == null) {
                    callback.onException("-1", "no bonded device found matching SN");
                    return;
                }
            } else {
                for (BluetoothDevice bondedDevice : bondedDevices) {
                    // Exact, case-sensitive match; calling equals on devName tolerates null device
                    // names.
                    if (devName.equals(bondedDevice.getName())) {
                        device = bondedDevice;
                        break;
                    }
                }
                if (device == null) {
                    callback.onException("-1", "no bonded device found matching devName");
                    return;
                }
            }
        } else if (BluetoothAdapter.checkBluetoothAddress(devMac)) {
            // The address is well formed here, so the adapter returns a device object for it even
            // if it is not bonded.
            device = bluetoothAdapter.getRemoteDevice(devMac);
        } else {
            callback.onException("-1", "invalid MAC address format");
            return;
        }

        if (device == null) return;

        // Every failure from the client is remapped to "-1", the same code as this method's own
        // errors.
        client.query(device, new ClassicStateCallback(this, callback, device, "-1"));
    }

    /**
     * Connects the device with the given MAC address.
     *
     * <p>Reports {@code "2"} for a missing or malformed devMac and {@code "3"} for
     * availability or connection failures.
     */
    private void connectByAddress(String address, Callback callback) {
        if (closed) return;

        // Unlike queryDevice, this method has only the MAC path.
        if (address.isEmpty()) {
            callback.onException("2", "devMac is required");
            return;
        }

        String err = ClassicBluetoothClient.availabilityError(appContext, bluetoothAdapter);
        if (err != null) {
            callback.onException("3", err);
        }
        if (err != null) return;

        // Format is checked after availability, so a malformed address on an unavailable adapter
        // reports "3", not "2".
        if (!BluetoothAdapter.checkBluetoothAddress(address)) {
            callback.onException("2", "invalid MAC address format");
            return;
        }

        BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
        // Client failures reach the caller as "3" through the callback adapter.
        client.connect(device, new ClassicStateCallback(this, callback, device, "3"));
    }

    /** Whether A2DP is also required for a connection; false for devices named "OBE...". */
    public static boolean requiresA2dp(QuabezoClassicBluetoothServiceImpl service, BluetoothDevice device) {
        // A null device name counts as not "OBE", so such devices still need A2DP.
        String name = device.getName();
        return name == null || !name.startsWith("OBE");
    }
}
