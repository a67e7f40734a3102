/*
 * Receives the packages applied on the "sync" channel and writes their bounds to the sync log.
 */
package channel;

import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;

import app.report.TraceHelper;

public final class Logger {
    public static volatile Logger instance;

    public void handlePackage(SyncPushPackageModel pkg) {
        if (pkg == null) {
            return;
        }
        TraceHelper.logSyncV2("SyncLogger", "package startSeq:", pkg.startSeq, ", endSeq:", pkg.endSeq,
                ", maxPts:", pkg.maxPts, ", size:", pkg.data == null ? 0 : pkg.data.size());
    }
}
