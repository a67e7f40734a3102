/*
 * Sync unit on topic "sync" whose tasks are SyncJob instances bound to this unit and the given
 * cursor.
 */
package app.sync.core2;

import app.sync.base.SyncCursor;
import app.sync3.SyncJob;

import com.alibaba.wukong.sync.SyncTask;

public final class DefaultSyncUnit extends SyncUnit {
  public DefaultSyncUnit(final String unit) {
    super("sync", unit);
  }

  @Override
  public final SyncTask createTask(final SyncCursor cursor) {
    return new SyncJob(this, cursor);
  }
}
