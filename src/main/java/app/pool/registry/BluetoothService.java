/*
 * The Bluetooth service a host may put into ObjectPoolRegistry.pools under this class; a device's
 * ConnectionState2 tells it when a link comes up or drops.
 */
package app.pool.registry;

public interface BluetoothService {
    void onConnectionStateChanged();
}
