/*
 * Base of a sync channel named by a topic and a unit, whose subclasses build the task from a
 * cursor. Its one-slot queue means offerTask accepts a task only while no other is held. finish
 * logs the end, then polls that task out and frees the slot.
 */
package app.sync.core2;

import java.util.concurrent.LinkedBlockingQueue;

import app.report.TraceHelper;
import app.sync.model.SyncChannelBase;
import app.sync.model.SyncStrategy;

import com.alibaba.wukong.sync.SyncTask;

public abstract class SyncUnit extends SyncChannelBase {
  /**
   * With capacity 1, offer returns false while a task is queued, so any later offer fails until
   * finish polls it out.
   */
  public final LinkedBlockingQueue queue = new LinkedBlockingQueue<>(1);
  public final String topic;
  public final String unit;

  public SyncUnit(final String topic, final String unit) {
    this.topic = topic;
    this.unit = unit;
  }

  @Override
  public final SyncStrategy getStrategy() {
    return null;
  }

  @Override
  public final boolean offerTask(final SyncTask task) {
    return queue.offer(task);
  }

  @Override
  public final String getTopic() {
    return topic;
  }

  @Override
  public final String getUnit() {
    return unit;
  }

  @Override
  public final void finish() {
    TraceHelper.traceInfo(
      "[TAG] SyncUnit down",
      "[SYNC] topic=" + topic + ",unit=" + unit + " task end",
      "base"
    );
    queue.poll();
  }
}
