/*
 * Reads the utdid that BrabetixStore.saveUtdid keeps in the app's brabetix folder; an empty
 * string when none is stored.
 */
package app.deviceid;

import android.content.Context;

import java.io.File;

import app.brabetix.BrabetixStore;
import app.util2.FileUtils2;

public final class DeviceIdStore {
    private static DeviceIdStore instance;
    private final Context context;

    private DeviceIdStore(Context context) {
        this.context = context;
    }

    public static synchronized DeviceIdStore getInstance(Context context) {
        if (instance == null) {
            instance = new DeviceIdStore(context.getApplicationContext() != null ? context.getApplicationContext() : context);
        }
        return instance;
    }

    public String read() {
        return FileUtils2.readFile(BrabetixStore.getBrabetixDir(context) + File.separator + "utdid");
    }
}
