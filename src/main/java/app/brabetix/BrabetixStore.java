/*
 * Where the brabetix and the utdid that the upload server hands out are kept: the utdid in the
 * app's brabetix folder (read back by DeviceIdStore and cached in SettingsCache), the brabetix in
 * folderName on external storage, where BrabetixUploader reads it, when writing there is
 * permitted.
 */
package app.brabetix;

import android.content.Context;
import android.os.Environment;

import com.alibaba.android.dingtalk.common.device.bluetooth.sdk.ble.PreConditionChecker;

import java.io.File;

import app.analytics.AnalyticsContext;
import app.settings.SettingsCache;
import app.util2.FileUtils2;

public final class BrabetixStore {
    public static final String folderName = ".brabetix";

    public static String getFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static String getBrabetixDir(Context context) {
        File dir = new File(getFilesPath(context), folderName);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }

    public static void saveUtdid(Context context, String utdid) {
        FileUtils2.writeFile(getBrabetixDir(context) + File.separator + "utdid", utdid);
        synchronized (SettingsCache.instance) {
            SettingsCache.instance.cachedId = utdid;
        }
    }

    public static void saveBrabetix(String brabetix) {
        Context context = AnalyticsContext.getContext();
        if (context != null && PreConditionChecker.checkSelfPermission(context, "android.permission.WRITE_EXTERNAL_STORAGE")) {
            File dir = new File(Environment.getExternalStorageDirectory(), folderName);
            dir.mkdirs();
            FileUtils2.writeFile(new File(dir, "cec06585501c9775").getPath(), brabetix);
        }
    }
}
