/*
 * Ack checker for a failed too-long sync: prepare logs the failing sequence and cancels the task
 * timeout, and isReady acknowledges the given cursor only if it advances the task's sync info.
 */
package com.alibaba.wukong.sync;

import app.sync.base.SyncAckMerger;
import app.sync.base.SyncCursor;
import app.report.TraceHelper;

public final class SyncTooLongFailCallback implements SyncAckMerger.AckChecker {
	public final SyncTask.TooLongCallback parent;
	public final SyncCursor cursor;
	
	public SyncTooLongFailCallback(SyncTask.TooLongCallback parent, SyncCursor cursor) {
		this.parent = parent;
		this.cursor = cursor;
	}

	@Override
	public final void prepare() {
		TraceHelper.traceError("[TAG] Sync task", "[SYNC] tooLong2 fail seq=" + cursor.seq, "base");
		parent.syncTask.cancelTimeout();
	}

	@Override
	public final boolean isReady() {
		if (parent.syncTask.updateSyncInfo(cursor)) {
			parent.syncTask.ackDiff(cursor);
			return true;
		}
		// When the cursor does not advance, the timeout is cancelled again and false reports not
		// ready.
		parent.syncTask.cancelTimeout();
		return false;
	}
}
