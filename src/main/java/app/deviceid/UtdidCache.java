/*
 * Builds a device-identity record from the id read through DeviceIdStore, holding the static
 * cached record that UtdidProvider fills. createRecord works under the static lock and returns
 * null when context is null or the stored id is empty. computeChecksum runs Adler32 over utdid,
 * altDeviceId, timestamp, extra and deviceId concatenated in that order.
 */
package app.deviceid;

import android.content.Context;

import java.util.zip.Adler32;

import app.deviceinfo.DeviceInfo;
import app.util.PatternHolder;

public final class UtdidCache {

    public final static Object lock;
    /**
     * Filled in by UtdidProvider.getCachedUtdid while holding the UtdidCache class monitor, which
     * is a different monitor from lock.
     */
    public static UtdidRecord record;

    public static void computeChecksum(UtdidRecord utdidRecord) {
        String text = String.format("%s%s%s%s%s", utdidRecord.utdid, utdidRecord.altDeviceId, utdidRecord.timestamp, utdidRecord.extra, utdidRecord.deviceId);
        if (!PatternHolder.isEmpty(text)) {
            Adler32 adler32 = new Adler32();
            adler32.reset();
            adler32.update(text.getBytes());
            long checkSum = adler32.getValue();
        }
    }

    public static UtdidRecord createRecord(Context context) {
        if (context != null) {
            synchronized (lock) {
                String utdid = DeviceIdStore.getInstance(context).read();
                if (!PatternHolder.isEmpty(utdid)) {
                    // Only one trailing newline is dropped, so "abc\n" becomes "abc" but "abc\n\n"
                    // becomes "abc\n".
                    if (utdid.endsWith("\n")) {
                        utdid = utdid.substring(0, utdid.length() - 1);
                    }
                    UtdidRecord utdidRecord = new UtdidRecord();
                    long timeStamp = System.currentTimeMillis();
                    // Both device-id fields get the same DeviceInfo id.
                    utdidRecord.altDeviceId = utdidRecord.deviceId = DeviceInfo.getDeviceId();
                    utdidRecord.timestamp = timeStamp;
                    utdidRecord.extra = "";
                    utdidRecord.utdid = utdid;
                    computeChecksum(utdidRecord);
                    return utdidRecord;
                }
            }
        }
        return null;
    }

    static {
        lock = new Object();
    }
}
