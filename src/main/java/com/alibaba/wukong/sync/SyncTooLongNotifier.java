/*
 * Runnable that creates one SyncAck per registered too-long listener, each attached to the shared
 * merger. It then labels each ack with its listener's class name and detaches that listener.
 */
package com.alibaba.wukong.sync;

import com.alibaba.doraemon.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import model.TooLongListener;

import app.sync.base.SyncAckMerger;
import app.report.TraceHelper;

public final class SyncTooLongNotifier implements Runnable {
	public final SyncTask.TooLongCallback parent;
	public final SyncAckMerger ack;
	
	public SyncTooLongNotifier(SyncTask.TooLongCallback parent, SyncAckMerger ack) {
		this.parent = parent;
		this.ack = ack;
	}

	@Override
	public final void run() {
		int count = parent.listeners.size();
		// Throws NullPointerException here if no merger was supplied, before any ack is created.
		ack.getClass();
		List acks;
		// With no listeners the list stays null; the loop below then never runs, so the list is
		// never read.
		if (count <= 0) {
			acks = null;
		} else {
			ArrayList newAcks = new ArrayList();
			for (int j = 0; j < count; j++) {
				newAcks.add(new SyncAck(ack));
			}
			acks = newAcks;
		}
		TraceHelper.traceError("[TAG] Sync task", "[SYNC] onTooLong2 listeners size=" + count, "base");
		for (int j = 0; j < count; j++) {
			// Listeners and acks are paired by index, so listener j gets ack j.
			TooLongListener listener = (TooLongListener) parent.listeners.get(j);
			SyncAck listenerAck = (SyncAck) acks.get(j);
			listenerAck.getClass();
			// The message becomes "TooLong2:" followed by the listener's fully qualified class
			// name.
			listenerAck.message = StringUtils.getAppendString(new String[] { "TooLong2:", listener.getClass().getName() });
			listener.detach();
		}
	}
}
