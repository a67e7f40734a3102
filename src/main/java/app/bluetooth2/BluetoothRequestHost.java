/*
 * Accepts typed GATT requests, lets listeners subscribe to connection events, exposes the
 * underlying device client and tears everything down. BluetoothLeMasterImplProxy implements it by
 * sending every request through one queue.
 */
package app.bluetooth2;

import ble.gatt.request.DisconnectGattRequest;
import ble.gatt.request.DiscoverServicesRequest;
import ble.gatt.request.NotifyCharacteristicRequest;
import ble.gatt.request.ReadCharacteristicRequest;
import ble.gatt.request.RequestMtuRequest;
import ble.gatt.request.WriteCharacteristicRequest;

import com.obtaren.qwnote.iot.jsapi.GattConnectionListener;

public interface BluetoothRequestHost {

    void addRequest(DisconnectGattRequest request);

    void addRequest(DiscoverServicesRequest request);

    void addRequest(RequestMtuRequest request);

    void addRequest(NotifyCharacteristicRequest request);

    void addRequest(ReadCharacteristicRequest request);

    void addRequest(WriteCharacteristicRequest request);

    void addListener(GattConnectionListener listener);

    BluetoothLeDeviceProxyImpl getGattClient();

    /**
     * After this call the host holds no queued requests or listeners.
     */
    void destroy();
}
