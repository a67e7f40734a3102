/*
 * Sync unit on topic "unitFo" whose tasks are UnitFoJob instances bound to this unit and the given
 * cursor.
 */
package app.sync.core2;

import app.sync.base.SyncCursor;
import app.sync3.UnitFoJob;

import com.alibaba.wukong.sync.SyncTask;

public final class UnitFoSyncUnit extends SyncUnit {
  public UnitFoSyncUnit(final String unit) {
    super("unitFo", unit);
  }

  @Override
  public final SyncTask createTask(final SyncCursor cursor) {
    return new UnitFoJob(this, cursor);
  }
}
