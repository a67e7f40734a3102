/*
 * Watches Bluetooth adapter state, bond state and location provider broadcasts, along with the
 * app's foreground transitions. It reacts by driving a Scanner and telling registered callbacks
 * about adapter state. startMonitor registers both the lifecycle listener and the broadcast
 * receiver and stopMonitor removes them, so the two are called as a pair. When the adapter turns
 * off, it reports the off state, suspends scanning and disconnects every device through
 * IotManager. The other events only resume scanning, and only when the scanner says a scan was
 * requested.
 */
package com.obtaren.qwnote.iot.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.LocationManager;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.lifecycle.APPStateListener;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;
import com.obtaren.qwnote.iot.IotManager;
import com.obtaren.qwnote.iot.callback.QuabezoCallback;
import com.obtaren.qwnote.iot.util.QuabezoTraceUtils;

import java.util.ArrayList;
import java.util.Iterator;

public class BleStatusMonitor {
    public final ArrayList<QuabezoCallback> callbacks = new ArrayList<>();
    /**
     * Entering the background is only logged; scanning is not suspended there.
     */
    public final APPStateListener foregroundListener = new APPStateListener() {
        @Override
        public final void onEnterBackground() {
            QuabezoTraceUtils.i("BleStatusMonitor", "[onEnterBackground]");
        }

        @Override
        public final void onEnterForeground() {
            boolean requestedScan = scanner.isScanRequested();
            QuabezoTraceUtils.i("BleStatusMonitor", "[onEnterForeground] scanRequested: " + requestedScan);
            if (requestedScan) {
                scanner.recoverScan("onEnterForeground");
            }
        }
    };
    public final Scanner scanner;
    public final BluetoothStateReceiver stateReceiver = new BluetoothStateReceiver();

    public BleStatusMonitor(Scanner scanner) {
        this.scanner = scanner;
    }

    /**
     * Null and already-registered callbacks are ignored, so each callback is told at most once per
     * event.
     */
    public void registerBluetoothStateListener(QuabezoCallback<Integer> callback) {
        if (callback == null || callbacks.contains(callback)) {
            return;
        }
        callbacks.add(callback);
    }

    public void startMonitor(Context context) {
        QuabezoTraceUtils.i("BleStatusMonitor", "[startMonitor]");
        ((LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE")).registerAppStateListener(foregroundListener);
        // These three actions are the ones onReceive handles; a new action needs both a filter
        // entry here and a branch there.
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // With a null context only the lifecycle listener is registered, and stopMonitor likewise
        // skips unregistering the receiver.
        if (context != null) {
            context.registerReceiver(stateReceiver, filter);
        }
    }

    public void stopMonitor(Context context) {
        QuabezoTraceUtils.i("BleStatusMonitor", "[stopMonitor]");
        ((LifecycleMonitor) Doraemon.getArtifact("LIFECYCLE")).unregisterAppStateListener(foregroundListener);
        if (context != null) {
            context.unregisterReceiver(stateReceiver);
        }
    }

    public void unregisterBluetoothStateListener(QuabezoCallback<Integer> callback) {
        if (callback == null) {
            return;
        }
        callbacks.remove(callback);
    }

    private final class BluetoothStateReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // A missing extra yields Integer.MIN_VALUE, which matches neither branch and is
                // ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, Integer.MIN_VALUE);
                if (state != BluetoothAdapter.STATE_OFF) {
                    // Only state 12 notifies callbacks and recovers a requested scan; any other
                    // state that is not off is dropped.
                    if (state == BluetoothAdapter.STATE_ON) {
                        QuabezoTraceUtils.i("BleStatusMonitor", "[ACTION_STATE_CHANGED] ble is on");
                        Iterator<QuabezoCallback> iterator = callbacks.iterator();
                        while (iterator.hasNext()) {
                            iterator.next().callback(BluetoothAdapter.STATE_ON);
                        }
                        if (scanner.isScanRequested()) {
                            scanner.recoverScan("ble_state_on");
                        }
                    }
                    return;
                }
                QuabezoTraceUtils.i("BleStatusMonitor", "[ACTION_STATE_CHANGED] ble is off");
                QuabezoTraceUtils.i("BleStatusMonitor", "notifyIotEvent: BleClose");
                Iterator<QuabezoCallback> iterator = callbacks.iterator();
                while (iterator.hasNext()) {
                    iterator.next().callback(BluetoothAdapter.STATE_OFF);
                }
                // Callbacks are told first, then scanning is suspended and all connections are
                // closed, both with the same reason string.
                scanner.suspendScan("ble_state_off");
                IotManager.INSTANCE.disconnectAll("ble_state_off");
                return;
            }
            if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
                // Defaults to 10 when the extra is absent, so a broadcast without it takes the
                // same path as bond state 10; every other bond state is ignored.
                int bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE);
                if (bondState != BluetoothDevice.BOND_NONE) {
                    return;
                }
                // An intent without a device is ignored even when the bond state matched.
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (device == null) {
                    return;
                }
                QuabezoTraceUtils.i("BleStatusMonitor", "[ACTION_BOND_STATE_CHANGED] bondState: " + bondState + " device: " + device.getAddress());
                QuabezoTraceUtils.i("BleStatusMonitor", "[ACTION_BOND_STATE_CHANGED] connect current: ");
                if (scanner.isScanRequested()) {
                    scanner.recoverScan("onDeviceBondedCancel");
                }
                return;
            }
            if (LocationManager.PROVIDERS_CHANGED_ACTION.equals(action)) {
                // Asks the scanner, not the intent, whether location is on; when it is off,
                // nothing else happens.
                if (!scanner.isLocationEnable()) {
                    QuabezoTraceUtils.i("BleStatusMonitor", "[PROVIDERS_CHANGED_ACTION] location is closed");
                    return;
                }
                QuabezoTraceUtils.i("BleStatusMonitor", "[PROVIDERS_CHANGED_ACTION] connect current");
                if (scanner.isScanRequested()) {
                    scanner.recoverScan("onLocationEnable");
                }
            }
        }
    }

    /**
     * The monitor never starts a scan itself; it only resumes or pauses one the scanner already
     * treats as requested, and it ignores the result of recoverScan.
     */
    public interface Scanner {
        boolean isLocationEnable();

        boolean isScanRequested();

        boolean recoverScan(String reason);

        void suspendScan(String reason);
    }
}
