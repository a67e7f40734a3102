/*
 * Lighter sync listener that builds its own single-type filter in the constructor, marks raw data
 * as requested, and registers itself with HandlerRegistry. Unlike SyncDataHandler, it offers no
 * setter for replacing the filter afterwards.
 */
package com.alibaba.wukong.sync;

import java.lang.reflect.Type;

import app.sync.core.HandlerRegistry;
import app.sync.core.SyncListener;

public abstract class SimpleSyncDataHandler<T> implements SyncListener<T> {
	public SyncDataHandler.TypeFilter mFilter;
	public boolean mIsPackaged = false;
	
	public SimpleSyncDataHandler(String streamId, int type, Class<T> dataModel) {
		// Defaults to non-raw data.
		this(streamId, type, dataModel, false);
	}
	
	public SimpleSyncDataHandler(String streamId, int type, Class<T> dataModel, boolean isRawData) {
		SyncDataHandler.TypeFilter filter = new SyncDataHandler.TypeFilter();
		// A null dataModel leaves the filter empty, so getModelType then returns null for every
		// code.
		filter.putType(type, dataModel);
		filter.setStreamId(streamId);
		filter.setRawData(isRawData);
		mFilter = filter;
		HandlerRegistry.register(this);
	}

	public final Type getModelType(int type) {
		return mFilter.getType(type);
	}

	@Override
	public final SyncDataHandler.TypeFilter getTypeFilter() {
		return mFilter;
	}

	@Override
	public final boolean isPackaged() {
		return mIsPackaged;
	}
	
	public final boolean isRawData() {
		return mFilter.rawData;
	}
}
