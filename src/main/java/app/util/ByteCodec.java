/*
 * Base64 without line breaks for the analytics records and upload bodies; decode takes
 * android.util.Base64 flags.
 */
package app.util;

import android.util.Base64;

public final class ByteCodec {
    public static byte[] encode(byte[] data) {
        return Base64.encode(data, Base64.NO_WRAP);
    }

    public static byte[] decode(byte[] data, int flags) {
        return Base64.decode(data, flags);
    }

    public static String encodeToString(byte[] data) {
        return Base64.encodeToString(data, Base64.NO_WRAP);
    }
}
