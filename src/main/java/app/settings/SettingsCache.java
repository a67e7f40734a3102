/*
 * The server-given utdid settings of this process: config is the id text that the last upload's
 * reply stored in the app's files (see BrabetixUploader), cachedId the id in use, and
 * refreshDelay how long a SettingsTask waits before asking the server again.
 */
package app.settings;

import android.content.Context;
import android.text.TextUtils;

import java.io.File;

import app.analytics.AnalyticsContext;
import app.brabetix.BrabetixStore;
import app.util2.FileUtils2;

public final class SettingsCache {
    public static final SettingsCache instance = new SettingsCache();
    public static final long refreshDelay = 10000L;

    public String cachedId;
    public String config;

    /**
     * Reads the stored id text into config; a non-empty one becomes cachedId.
     */
    public synchronized String loadConfig() {
        Context context = AnalyticsContext.getContext();
        config = context == null ? null
                : FileUtils2.readFile(BrabetixStore.getFilesPath(context) + File.separator + "4635b664f789000d");
        if (!TextUtils.isEmpty(config)) {
            cachedId = config;
        }
        return config;
    }
}
