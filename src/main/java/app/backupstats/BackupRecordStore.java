/*
 * Keeps one record per request that the backup path watches, by mid: its path and the stages it
 * went through (armed as s_1 by the client, timed out, handed to a backup sender, the channels
 * tried, failed with a reason code). markDone and markFailed close a record and log it on the
 * executor.
 */
package app.backupstats;

import android.text.TextUtils;

import app.logging.LwpLog;
import app.scheduler.TaskExecutor;

import java.util.concurrent.ConcurrentHashMap;

public final class BackupRecordStore {
    public final ConcurrentHashMap<String, Record> records = new ConcurrentHashMap<String, Record>();
    public final TaskExecutor executor;

    public BackupRecordStore(TaskExecutor executor) {
        this.executor = executor;
    }

    public static final class Record {
        public final String uri;
        public final StringBuilder stages = new StringBuilder();

        public Record(String uri) {
            this.uri = uri;
        }

        public synchronized void addStage(String stage) {
            if (stages.length() > 0) {
                stages.append(',');
            }
            stages.append(stage);
        }
    }

    public void markTimeout(String mid) {
        addStage(mid, "timeout");
    }

    public void markBackup(String mid) {
        addStage(mid, "backup");
    }

    /**
     * Notes the channel a backup send goes over (1 LWP, 3 QUIC, 5 the recovering connection, 6 the
     * QUIC long link).
     */
    public void record(int channel, String mid) {
        addStage(mid, "channel-" + channel);
    }

    public void markChannel(int channel, String mid) {
        record(channel, mid);
    }

    /** The request was answered on the phone itself; the record closes. */
    public void markLocal(String mid) {
        addStage(mid, "local");
        markDone(mid);
    }

    /**
     * A reply arrived, on the primary link (channel 1) or on a backup channel; the record closes
     * with the channel and the status code.
     */
    public void markResponse(String mid, int channel, boolean fromBackup, int code) {
        addStage(mid, (fromBackup ? "backup-resp-" : "resp-") + channel + "-" + code);
        markDone(mid);
    }

    public void markFailed(int reason, String mid) {
        addStage(mid, "failed-" + reason);
        markDone(mid);
    }

    public void markDone(String mid) {
        final Record record = TextUtils.isEmpty(mid) ? null : records.remove(mid);
        if (record == null) {
            return;
        }
        final String id = mid;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LwpLog.logFormatted("[backup] req %s %s stages %s", id, record.uri, record.stages.toString());
            }
        });
    }

    private void addStage(String mid, String stage) {
        Record record = TextUtils.isEmpty(mid) ? null : records.get(mid);
        if (record != null) {
            record.addStage(stage);
        }
    }
}
