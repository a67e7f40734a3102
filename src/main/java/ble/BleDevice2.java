/*
 * Serializable snapshot of a Bluetooth device, built from a BluetoothDevice and identified by its
 * address. Equality and hash code both use deviceId alone, so two snapshots of one device with
 * different names are equal and collapse into one entry in a hash set.
 */
package ble;

import android.bluetooth.BluetoothDevice;

import java.io.Serializable;

public final class BleDevice2 implements Serializable {
  /**
   * A fixed serialVersionUID keeps serialized instances readable across builds as long as the
   * fields stay compatible.
   */
  private static final long serialVersionUID = 3729435630395345024L;

  public String advertisData;

  public String deviceId;

  public String deviceName;

  public String localName;

  public String manufacturerData;

  public String name;

  @Override
  public final String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("BleDevice{name='");
    builder.append(this.name);
    builder.append('\'');
    builder.append(", deviceName='");
    builder.append(this.deviceName);
    builder.append('\'');
    builder.append(", localName='");
    builder.append(this.localName);
    builder.append('\'');
    builder.append(", deviceId='");
    builder.append(this.deviceId);
    builder.append('\'');
    builder.append(", RSSI=");
    // RSSI, service UUIDs, service data and gatt are not stored, so toString prints 0 and a
    // literal null for them.
    builder.append(0);
    builder.append(", manufacturerData='");
    builder.append(this.manufacturerData);
    builder.append('\'');
    builder.append(", advertisData='");
    builder.append(this.advertisData);
    builder.append('\'');
    builder.append(", advertisServiceUUIDs=");
    builder.append("null");
    builder.append(", serviceData=");
    builder.append("null");
    builder.append(", gatt=");
    builder.append("null");
    builder.append('}');
    return builder.toString();
  }

  public static BleDevice2 fromDevice(BluetoothDevice device) {
    if (device != null) {
      BleDevice2 bleDevice = new BleDevice2();
      bleDevice.deviceId = device.getAddress();
      // The device name fills name, deviceName and localName alike; manufacturer and advertising
      // data start as empty strings.
      bleDevice.localName = device.getName();
      bleDevice.deviceName = device.getName();
      bleDevice.name = device.getName();
      bleDevice.manufacturerData = "";
      bleDevice.advertisData = "";
      return bleDevice;
    }
    return null;
  }

  @Override
  public final boolean equals(Object other) {
    String id = this.deviceId;
    // A null deviceId makes equals false even against the same instance; hashCode returns 0 in
    // that case.
    return (id != null) && (other instanceof BleDevice2) && (id.equals(((BleDevice2) other).deviceId));
  }

  @Override
  public final int hashCode() {
    return this.deviceId == null ? 0 : this.deviceId.hashCode();
  }
}
