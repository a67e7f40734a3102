/*
 * Looks up the services and characteristics of one device. It asks the live BluetoothGatt held by
 * the proxy first and falls back to maps cached by updateServices when the live lookup finds
 * nothing. The cache is filled only when updateServices is called with a GATT whose services have
 * been discovered. Until then, fallback lookups return null. toString renders the cached
 * characteristics as a JSON array for logging.
 */
package app.bluetooth2;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import androidx.collection.ArrayMap;

import app.log.TaggedLogger;
import bluetooth2.BluetoothUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A Bluetooth GATT Profile is composed of one or more GATT Services that define a service or function within a device.
 * And A GATT service has characteristics that are containers for a single piece of data
 * refer to {@link BluetoothGatt#getServices()}
 */
public final class BluetoothGattProfile {

    /**
     * the client whose live GATT is asked first
     */
    public final BluetoothLeDeviceProxyImpl proxy;

    /**
     * characteristics of each service, cached by {@link #updateServices(BluetoothGatt)}
     */
    public final ArrayMap<UUID, Map<UUID, BluetoothGattCharacteristic>> characteristicsByUuid;

    /**
     * services cached by {@link #updateServices(BluetoothGatt)}, used when the live GATT has none
     */
    public final ArrayMap<UUID, BluetoothGattService> servicesByUuid;

    /**
     * Both caches start empty, so until updateServices runs only the live GATT can answer lookups.
     */
    public BluetoothGattProfile(BluetoothLeDeviceProxyImpl proxy) {
        this.proxy = proxy;
        characteristicsByUuid = new ArrayMap<>();
        servicesByUuid = new ArrayMap<>();
    }

    /**
     * Live characteristics win whenever they exist. The cache is only read when the live lookup
     * returns null, meaning there is no GATT, no such service, or an empty characteristic list.
     */
    public final List<BluetoothGattCharacteristic> getCharacteristics(UUID serviceId) {
        List<BluetoothGattCharacteristic> result = getCharacteristicByGatt(serviceId);
        if (result != null) {
            return result;
        }
        return characteristicsByUuid != null ? getCharacteristicByProfile(serviceId) : null;
    }

    private List<BluetoothGattCharacteristic> getCharacteristicByGatt(UUID serviceId) {
        // use the original data
        BluetoothGatt bluetoothGatt = proxy != null ? proxy.gatt : null;
        // Stays null when the proxy has no live GATT, which sends the caller to the cache.
        List<BluetoothGattCharacteristic> result = null;
        if (bluetoothGatt != null) {
            BluetoothGattService targetService = bluetoothGatt.getService(serviceId);
            if (targetService == null) {
                TaggedLogger.log("Bluetooth#BluetoothGattProfile", "service UUID:" + serviceId + " not existed");
                return null;
            }
            result = targetService.getCharacteristics();
            // An empty live list counts as missing, so the cached characteristics still get a
            // chance.
            if (result == null || result.isEmpty()) {
                TaggedLogger.log("Bluetooth#BluetoothGattProfile", "getCharacteristicByGatt#characteristic UUID:"
                        + serviceId + " not existed");
                return null;
            }
        }
        return result;
    }

    private List<BluetoothGattCharacteristic> getCharacteristicByProfile(UUID serviceId) {
        List<BluetoothGattCharacteristic> result = null;
        Map<UUID, BluetoothGattCharacteristic> container = characteristicsByUuid.get(serviceId);
        if (container == null || container.isEmpty()) {
            TaggedLogger.log("Bluetooth#BluetoothGattProfile", "getCharacteristicByGatt#characteristic UUID:"
                    + serviceId + " not existed");
        } else {
            // Copies the values into a new list so callers can't change the cached map. The order
            // follows HashMap iteration, not discovery order.
            result = new ArrayList<>(container.values());
        }
        return result;
    }

    public final BluetoothGattService getService(UUID serviceId) {
        BluetoothGattService result = getServiceInternal(serviceId);
        if (result != null) {
            return result;
        }
        // Falls back to the cached service only when the live GATT has none for this UUID.
        return servicesByUuid != null && !servicesByUuid.isEmpty() ? servicesByUuid.get(serviceId) : null;
    }

    private BluetoothGattService getServiceInternal(UUID serviceId) {
        // use the original data
        BluetoothGatt bluetoothGatt = proxy != null ? proxy.gatt : null;
        if (bluetoothGatt != null) {
            return bluetoothGatt.getService(serviceId);
        }
        return null;
    }

    /**
     * The target must be non-null, since target.equals is called on it. The search walks the list
     * linearly and returns the first characteristic whose UUID matches.
     */
    public final BluetoothGattCharacteristic getCharacteristic(UUID serviceId, UUID target) {
        List<BluetoothGattCharacteristic> characteristics = getCharacteristics(serviceId);
        if (characteristics == null || characteristics.isEmpty()) {
            TaggedLogger.log("Bluetooth#BluetoothGattProfile", " service UUID:" + serviceId + " not existed");
            return null;
        }
        // get target characteristic
        for (BluetoothGattCharacteristic c : characteristics) {
            if (target.equals(c.getUuid())) {
                return c;
            }
        }
        TaggedLogger.log("Bluetooth#BluetoothGattProfile", "characteristic UUID:" + target + " not existed");
        return null;
    }

    /**
     * With no live GATT this reports empty even if the cache holds services. Otherwise it reports
     * empty only when both the live service list and the cache are empty. For example, a live GATT
     * with no services and a cache holding two still returns false.
     */
    public final boolean isEmpty() {
        if (proxy == null || proxy.gatt == null) {
            TaggedLogger.log("Bluetooth#BluetoothGattProfile", "isEmpty#bluetoothGatt is empty");
            return true;
        }
        List<BluetoothGattService> services = proxy.gatt.getServices();
        return (services == null || services.isEmpty()) && servicesByUuid.isEmpty();
    }

    /**
     * Builds fresh maps first and swaps them in at the end, so an exception while walking services
     * leaves the old cache intact. A repeated service UUID keeps the last service but merges all
     * characteristics into one inner map, where a repeated characteristic UUID keeps the last.
     */
    public final void updateServices(BluetoothGatt gatt) {
        ArrayMap<UUID, Map<UUID, BluetoothGattCharacteristic>> newCharacteristicsByUuid = new ArrayMap<>();
        ArrayMap<UUID, BluetoothGattService> newServicesByUuid = new ArrayMap<>();
        for (BluetoothGattService service : gatt.getServices()) {
            UUID serviceId = service.getUuid();
            newServicesByUuid.put(serviceId, service);
            if (!newCharacteristicsByUuid.containsKey(serviceId)) {
                newCharacteristicsByUuid.put(serviceId, new HashMap<UUID, BluetoothGattCharacteristic>());
            }
            List<BluetoothGattCharacteristic> characteristics =
                    service.getCharacteristics();
            for (BluetoothGattCharacteristic c : characteristics) {
                UUID uuid = c.getUuid();
                Map<UUID, BluetoothGattCharacteristic> subMap = newCharacteristicsByUuid.get(serviceId);
                subMap.put(uuid, c);
            }
        }

        // Replaces rather than merges, so services missing from this GATT drop out of the cache.
        servicesByUuid.clear();
        servicesByUuid.putAll((Map<UUID, BluetoothGattService>) newServicesByUuid);
        characteristicsByUuid.clear();
        characteristicsByUuid.putAll((Map<UUID, Map<UUID, BluetoothGattCharacteristic>>) newCharacteristicsByUuid);
    }

    @Override
    public final String toString() {
        // Produces output like [{"serviceId":"…","characteristics":[…]}], with each characteristic
        // converted by BluetoothUtils.characteristicToJson.
        JSONArray services = new JSONArray();
        if (characteristicsByUuid == null || characteristicsByUuid.isEmpty()) {
            return services.toJSONString();
        }

        for (UUID serviceId : characteristicsByUuid.keySet()) {
            JSONObject json = new JSONObject();
            json.put("serviceId", serviceId.toString());
            Map<UUID, BluetoothGattCharacteristic> container = characteristicsByUuid.get(serviceId);
            if (container == null || container.isEmpty()) {
                // A service with no cached characteristics is left out of the output entirely, not
                // listed with an empty array.
                continue;
            }
            JSONArray characteristics = new JSONArray();
            for (BluetoothGattCharacteristic characteristic : container.values()) {
                characteristics.add(BluetoothUtils.characteristicToJson(characteristic));
            }
            json.put("characteristics", characteristics);
            services.add(json);
        }
        return services.toJSONString();
    }
}
