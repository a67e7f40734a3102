/*
 * Takes the getState answer of a tooLong2 push that no listener follows: the task moves to the
 * returned cursor and acknowledges it; a refused cursor or a failed call only ends the task.
 */
package channel;

import com.alibaba.wukong.sync.SyncTask;

import app.core.ResultCallback;
import app.sync.base.SyncCursor;

public final class SyncFallbackNotifier implements ResultCallback<Object> {
    private final SyncTask task;

    public SyncFallbackNotifier(SyncTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Object data) {
        SyncCursor cursor = (SyncCursor) data;
        if (cursor != null && task.updateSyncInfo(cursor)) {
            task.ackDiff(cursor);
        } else {
            task.cancelTimeout();
        }
    }

    @Override
    public void onException(String code, String errMsg) {
        task.cancelTimeout();
    }
}
