/*
 * End listener for a too-long sync pass that only logs the parent callback's extension and the merger
 * once the merger signals the end.
 */
package com.alibaba.wukong.sync;

import app.sync.base.SyncAckMerger;
import app.report.TraceHelper;

public final class SyncTooLongEndListener implements SyncAckMerger.EndListener {
	public final SyncTask.TooLongCallback parent;
	public final SyncAckMerger ack;
	
	public SyncTooLongEndListener(SyncTask.TooLongCallback parent, SyncAckMerger ack) {
		this.parent = parent;
		this.ack = ack;
	}

	@Override
	public final void end() {
		TraceHelper.logSyncV2("sync static", "end toolong2, object:", parent.extension, ", ack:", ack);
	}
}
