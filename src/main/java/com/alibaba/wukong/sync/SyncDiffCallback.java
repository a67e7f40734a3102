/*
 * Ack checker for one pushed sync package under a SyncTask callback. prepare acknowledges the
 * parent's current cursor. isReady builds a cursor from the package and tries to advance the
 * task's sync info with it. It then fetches the next diff, acknowledges the new cursor, or falls
 * back to acknowledging the old one, and forwards the package in every case.
 */
package com.alibaba.wukong.sync;

import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;

import app.sync.base.SyncAckMerger;
import app.sync.base.SyncCursor;
import app.report.TraceHelper;

public final class SyncDiffCallback implements SyncAckMerger.AckChecker {
	public final SyncTask.Callback parent;
	public final SyncPushPackageModel model;
	
	public SyncDiffCallback(SyncTask.Callback parent, SyncPushPackageModel model) {
		this.parent = parent;
		this.model = model;
	}

	@Override
	public final void prepare() {
		parent.syncTask.ackDiff(parent.cursor);
	}

	@Override
	public final boolean isReady() {
		SyncCursor cursor = parent.syncTask.createSyncInfo(model);
		if (parent.syncTask.updateSyncInfo(cursor)) {
			Boolean hasMore = model.hasMore;
			// hasMore is a nullable Boolean, so null counts as false and leads to an ack instead
			// of another fetch.
			if ((hasMore != null) && (hasMore)) {
				TraceHelper.traceInfo("[TAG] Sync task", "[SYNC] getDiff again has more", "base");
				parent.syncTask.getDiff(cursor, 0);
			} else {
				parent.syncTask.ackDiff(cursor);
			}
			parent.syncTask.forwardPackage(model);
		} else {
			parent.syncTask.ackDiff(parent.cursor);
			parent.syncTask.forwardPackage(model);
		}
		// Always reports ready, whether or not the sync info advanced.
		return true;
	}
}
