/*
 * Expands a raw 2, 4 or 16 byte little-endian Bluetooth UUID into a full ParcelUuid, placing short
 * forms into the Bluetooth Base UUID.
 */
package ble;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

public final class BleUuidUtils {

  public static final ParcelUuid BASE_UUID = ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");

  public static ParcelUuid fromBytes(byte[] uuidBytes) {
    int length = uuidBytes.length;
    // Any other length is rejected with IllegalArgumentException.
    if ((length != 2) && (length != 4) && (length != 16)) {
      throw new IllegalArgumentException("uuidBytes length invalid - " + length);
    }
    if (length == 16) {
      ByteBuffer buffer = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
      // The last eight bytes become the most significant half and the first eight the least,
      // following the little-endian order.
      return new ParcelUuid(new UUID(buffer.getLong(8), buffer.getLong(0)));
    }
    long shortUuid;
    if (length == 2) {
      shortUuid = (uuidBytes[0] & 0xFF) + ((uuidBytes[1] & 0xFF) << 8);
    } else {
      shortUuid = ((uuidBytes[2] & 0xFF) << 16) + ((uuidBytes[1] & 0xFF) << 8) + (uuidBytes[0] & 0xFF) + ((uuidBytes[3] & 0xFF) << 24);
    }
    ParcelUuid base = BASE_UUID;
    // The short value is shifted into the top 32 bits of the base. Bytes {0x0D, 0x18} give 0x180D
    // and the UUID 0000180d-0000-1000-8000-00805f9b34fb.
    return new ParcelUuid(new UUID(base.getUuid().getMostSignificantBits() + (shortUuid << 32), base.getUuid().getLeastSignificantBits()));
  }
}
