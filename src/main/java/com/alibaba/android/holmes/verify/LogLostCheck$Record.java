/*
 * Groups two path-keyed maps of FileInfo with a checkDayTime value; fromFile is transient, so
 * serialization leaves it out.
 */
package com.alibaba.android.holmes.verify;

import java.util.Map;

public class LogLostCheck$Record {
    public Map<String, LogLostCheck$FileInfo> holmesPathMap;
    private transient boolean fromFile;
    public long checkDayTime;
    public Map<String, LogLostCheck$FileInfo> tracePathMap;

    /**
     * Sets isLost to true on every value in both maps while keeping all keys; a null or empty map
     * is skipped.
     */
    public void reset() {
        if (tracePathMap != null && !tracePathMap.isEmpty()) {
            for (Map.Entry<String, LogLostCheck$FileInfo> stringFileInfoEntry : tracePathMap.entrySet()) {
                stringFileInfoEntry.getValue().isLost = true;
            }
        }
        if (holmesPathMap != null && !holmesPathMap.isEmpty()) {
            for (Map.Entry<String, LogLostCheck$FileInfo> stringFileInfoEntry : holmesPathMap.entrySet()) {
                stringFileInfoEntry.getValue().isLost = true;
            }
        }
    }
}
