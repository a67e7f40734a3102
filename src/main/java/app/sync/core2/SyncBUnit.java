/*
 * Sync unit on topic "syncb" whose tasks are SyncBJob instances bound to this unit and the given
 * cursor.
 */
package app.sync.core2;

import app.sync.base.SyncCursor;
import app.sync3.SyncBJob;

import com.alibaba.wukong.sync.SyncTask;

public final class SyncBUnit extends SyncUnit {
  public SyncBUnit(final String unit) {
    super("syncb", unit);
  }

  @Override
  public final SyncTask createTask(final SyncCursor cursor) {
    return new SyncBJob(this, cursor);
  }
}
