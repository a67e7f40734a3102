/*
 * Reads each profile proxy's connection state for a QueryAttempt on the main thread. Once both
 * A2DP and the headset profile have reported, it completes the query, adding the bond state read
 * at that moment.
 */
package com.obtaren.qwnote.iot.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

public final class QueryProfileListener implements BluetoothProfile.ServiceListener {

    public final ClassicBluetoothClient.QueryAttempt query;

    public QueryProfileListener(ClassicBluetoothClient.QueryAttempt query) {
        this.query = query;
    }

    @Override
    public void onServiceConnected(int profile, BluetoothProfile proxy) {
        query.outerClient().runOnMainThread(() -> {
            try {
                // A repeated callback for an already-reported profile is ignored, so two A2DP
                // reports cannot complete the query by themselves.
                if (!query.isAvailable() || !query.reportedProfiles.add(profile)) {
                    return;
                }
                int state = proxy.getConnectionState(query.device);
                if (profile == BluetoothProfile.A2DP) {
                    query.a2dpConnected = state == BluetoothProfile.STATE_CONNECTED;
                } else {
                    query.hfpConnected = state == BluetoothProfile.STATE_CONNECTED;
                }
                if (query.reportedProfiles.size() == 2) {
                    query.complete(new ClassicBluetoothClient.State(
                            query.device.getBondState() == BluetoothDevice.BOND_BONDED,
                            query.a2dpConnected,
                            query.hfpConnected));
                }
            } finally {
                // The proxy is closed in every case, including ignored and cancelled callbacks.
                query.outerClient().adapter.closeProfileProxy(profile, proxy);
            }
        });
    }

    @Override
    public void onServiceDisconnected(int profile) {}
}
