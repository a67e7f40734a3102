/*
 * What the sync auth code asks of the app build: whether it runs in debug (running mode 1).
 */
package app.config;

import com.alibaba.doraemon.Doraemon;

public final class AppInfo {
    public static boolean isDebug() {
        return Doraemon.getRunningMode() == Doraemon.MODE_DEBUG;
    }
}
