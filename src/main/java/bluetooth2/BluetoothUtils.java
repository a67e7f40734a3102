/*
 * Static Bluetooth GATT helpers with no shared state. They convert between hex strings and byte
 * arrays, supply a descriptor UUID and summarize a characteristic's id and property flags as
 * fastjson JSON.
 */
package bluetooth2;

import android.bluetooth.BluetoothGattCharacteristic;
import android.os.ParcelUuid;

import app.log.CommonSwitchHelper;
import app.log.TaggedLogger;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.UUID;

public final class BluetoothUtils {
  public static final int DEFAULT;

  static {
    DEFAULT = 0;
    ParcelUuid.fromString("00000000-0000-1000-8000-00805F9B34FB");
  }

  /**
   * Parses a fixed UUID string; the result is null only if parsing throws.
   */
  public static UUID getDescriptorUuid() {
    UUID uuid = null;

    try {
      uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    } catch (Exception e) {
      try {
        CommonSwitchHelper.isBluetoothNewImplEnabled();
        CommonSwitchHelper.logSwitchBooleanNotImpl();
        TaggedLogger.log("BluetoothUtils", "origin: 00002902-0000-1000-8000-00805f9b34fb, final: ");
      } catch (Exception ignored) {
      }
    }

    return uuid;
  }

  public static byte[] hexToBytes(String hexString) {
    if (hexString != null && !hexString.equals("")) {
      hexString = hexString.toUpperCase();
      if (hexString.startsWith("0X") || hexString.startsWith("0x")) {
        hexString = hexString.substring(2);
      }

      // An odd-length string loses its last character because len rounds down; for example "0x1A2"
      // becomes "1A2", len 1, and the result is {0x1A}.
      int len = hexString.length() / 2;
      char[] charArray = hexString.toCharArray();
      byte[] bytes = new byte[len];

      for(int i = 0; i < len; i++) {
        // Each pair of characters forms one byte: the high digit shifted left by 4, OR the low
        // digit. "1A" gives 1<<4 | 10 = 26 (0x1A); upper-casing first lets lowercase digits match
        // the table.
        byte high = (byte)("0123456789ABCDEF".indexOf(charArray[i * 2]) << 4);
        byte low = (byte)"0123456789ABCDEF".indexOf(charArray[i * 2 + 1]);
        bytes[i] = (byte)(high | low);
      }

      return bytes;
    } else {
      return null;
    }
  }

  public static JSONObject characteristicToJson(BluetoothGattCharacteristic characteristic) {
    // The characteristic, its service, the service's UUID and its own UUID must all be non-null,
    // otherwise the result is null.
    if (characteristic != null && characteristic.getService() != null && characteristic.getService().getUuid() != null && characteristic.getUuid() != null) {
      JSONObject characteristicObj = new JSONObject();
      characteristicObj.put("id", characteristic.getUuid().toString());
      JSONArray propertyArr = new JSONArray();
      // The masks are Android's PROPERTY_READ (2), PROPERTY_WRITE_NO_RESPONSE (4), PROPERTY_WRITE
      // (8), PROPERTY_NOTIFY (16) and PROPERTY_INDICATE (32); properties 18 yields
      // ["read","notify"].
      if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) != 0) {
        propertyArr.add("read");
      }

      if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0) {
        propertyArr.add("write");
      }

      if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) != 0) {
        propertyArr.add("writeNoResp");
      }

      if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
        propertyArr.add("notify");
      }

      if ((characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
        propertyArr.add("indicate");
      }

      characteristicObj.put("properties", propertyArr);
      return characteristicObj;
    } else {
      return null;
    }
  }

  public static String bytesToHex(byte[] src) {
    StringBuilder stringBuilder = new StringBuilder();
    if (src != null && src.length > 0) {
      for(int i = 0; i < src.length; ++i) {
        // Masking with 255 maps negative bytes to 0..255, and a single hex digit gets a leading 0,
        // so {0x0A, (byte)0xFF} gives "0AFF". Null or empty input gives "".
        int v = src[i] & 255;
        String hv = Integer.toHexString(v);
        if (hv.length() < 2) {
          stringBuilder.append(0);
        }

        stringBuilder.append(hv.toUpperCase());
      }

      return stringBuilder.toString();
    } else {
      return "";
    }
  }
}
