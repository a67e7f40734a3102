/*
 * Sync unit on topic "synca" whose tasks are SyncAJob instances bound to this unit and the given
 * cursor.
 */
package app.sync.core2;

import app.sync.base.SyncCursor;
import app.sync3.SyncAJob;

import com.alibaba.wukong.sync.SyncTask;

public final class SyncAUnit extends SyncUnit {
  public SyncAUnit(final String unit) {
    super("synca", unit);
  }

  @Override
  public final SyncTask createTask(final SyncCursor cursor) {
    return new SyncAJob(this, cursor);
  }
}
