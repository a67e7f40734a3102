/*
 * Reports sync v2 problems: failed library loads and failed info fetches go to WkStatReporter
 * under load_rate, and empty-info events are counted through the Statistics artifact when it
 * exists.
 */
package sync;

import com.alibaba.android.sync.SyncError;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.wukong.syncv2.SyncException;

import app.report.WkStatReporter;

/**
 * SyncV2 SDK monitoring (SO load events + sync info fetch).
 */
public final class SyncV2Monitor {

    /**
     * INSTANCE is created when Holder is first initialized, which the first getInstance call
     * triggers.
     */
    public static final class Holder {
        public static final SyncV2Monitor INSTANCE = new SyncV2Monitor();
    }

    public static SyncV2Monitor getInstance() {
        return Holder.INSTANCE;
    }

    public static void reportSyncLoadSdkFail(final Throwable th) {
        boolean isSyncException = th instanceof SyncException;
        // Defaults to 8000 with the throwable's message; a SyncException carrying a SyncError
        // reports that error's code and reason instead, so a SyncError with code 12 is reported as
        // "12".
        String errorCode = "8000";
        String errorMessage;
        if (isSyncException) {
            SyncError error = ((SyncException) th).getSyncError();
            if (error != null) {
                errorCode = String.valueOf(error.code);
                errorMessage = error.reason;
            } else {
                errorMessage = th.getMessage();
            }
        } else {
            errorMessage = th.getMessage();
        }
        WkStatReporter.commitRateFail("load_rate", errorCode, errorMessage);
    }

    public static void reportSyncInfoFetch() {
        WkStatReporter.commitRateFail("load_rate", "8001", "get sync info");
    }

    public static void reportEmptySyncInfo() {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.commitCountEvent("WK", "sync_v2_info_empty", 1.0d);
        }
    }
}
