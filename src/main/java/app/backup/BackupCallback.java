/*
 * Common contract for backup senders and connections: onError is how BackupCloseTask shuts each
 * one down. The three keys tag a message as arriving over a backup channel, hold a request's retry
 * task and record the channel type.
 */
package app.backup;

import app.attributes.AttributeKey2;
import app.lifecycle.Lifecycle;
import app.scheduler.TaskExecutor;

import java.io.IOException;

public interface BackupCallback
        extends Lifecycle {

    public static final AttributeKey2<Boolean> fromBackup = new AttributeKey2<Boolean>(
            "from-backup");

    public static final AttributeKey2<TaskExecutor.Task> backupTaskRetry = new AttributeKey2<TaskExecutor.Task>(
            "backup-task-retry");

    public static final AttributeKey2<Integer> backupChanType = new AttributeKey2<Integer>(
            "backup-chan-type");

    void onError(IOException exception);

}
