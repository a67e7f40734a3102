/*
 * Holds the app monitor's upload handlers by kind (SyncInitializer.STAT for statistics).
 */
package monitor.upload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UploadManager {
    private static final UploadManager instance = new UploadManager();

    public final Map<String, UploadHandler> handlers = new ConcurrentHashMap<>();

    public static UploadManager getInstance() {
        return instance;
    }
}
