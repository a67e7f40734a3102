/*
 * Asks the server for the current utdid again: runs an upload of the pending records, whose
 * reply carries the id (BrabetixStore.saveUtdid puts it in SettingsCache).
 */
package app.settings;

import app.analytics.AnalyticsContext;
import app.brabetix.BrabetixUploader;

public final class SettingsTask implements Runnable {
    @Override
    public void run() {
        new BrabetixUploader(AnalyticsContext.getContext()).run();
    }
}
