/*
 * Base class for listeners that receive sync data of particular types on a stream. Each handler
 * owns a TypeFilter that maps integer type codes to model types and names the stream. Installing a
 * filter also registers the handler with HandlerRegistry, so construction alone makes the handler
 * known to the registry. Subclasses look up the model type for a code through getModelType.
 */
package com.alibaba.wukong.sync;

import android.text.TextUtils;

import app.sync.core.HandlerRegistry;
import app.sync.core.SyncListener;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Set;

public abstract class SyncDataHandler<T> implements SyncListener<T> {
	public boolean mIsPackaged = false;
	public TypeFilter mFilter;
	
	public SyncDataHandler(SyncType syncType, String streamId, int type, Class<T> dataModel) {
		TypeFilter filter = new TypeFilter();
		// A null dataModel is skipped by putType, which leaves the filter with no types.
		filter.putType(type, dataModel);
		filter.setStreamId(streamId);
		setTypeFilter(filter);
	}
	
	public SyncDataHandler(String streamId, int type, Class<T> dataModel) {
		this(SyncType.SYNC, streamId, type, dataModel);
	}
	
	public SyncDataHandler(TypeFilter filter) {
		setTypeFilter(filter);
	}
	
	public final void setTypeFilter(TypeFilter filter) {
		// A null filter is rejected before registration, so a handler is never registered without
		// a filter.
		if (filter == null) {
			throw new NullPointerException("DataTypeFilter is null");
		}
		mFilter = filter;
		HandlerRegistry.register(this);
	}
	
	public final Type getModelType(int type) {
		// Returns null for a type code that was never put.
		return mFilter.getType(type);
	}

	@Override
	public final TypeFilter getTypeFilter() {
		return mFilter;
	}
	
	public final boolean isDevice() {
		boolean ret = false;
		TypeFilter filter = this.mFilter;
		filter.getClass();
		return ret;
	}

	@Override
	public final boolean isPackaged() {
		return mIsPackaged;
	}
	
	public final boolean isRawData() {
		return mFilter.rawData;
	}

	public static final class TypeFilter {
		public final HashMap typeMap = new HashMap();
		public String streamId;
		public boolean rawData;

		public final String getStreamId() {
			// Fails with RuntimeException when no stream id is set, naming the registered type
			// codes in the message, for example "type:[3]".
			if (TextUtils.isEmpty(streamId)) {
				throw new RuntimeException("Please use stream id..., type:" + typeMap.keySet());
			}
			return streamId;
		}
		
		public final Type getType(int i) {
			// Keys are boxed Integers, so the int argument autoboxes to match them.
			return (Type) typeMap.get(i);
		}
		
		public final Set getTypeKeys() {
			return typeMap.keySet();
		}

		public final void putType(int i, Type type) {
			// Null types are dropped rather than stored; a second put for the same code replaces
			// the earlier type.
			if (type != null) {
				typeMap.put(i, type);
			}
		}

		public final void setStreamId(String streamId) {
			this.streamId = streamId;
		}

		public final void setRawData(boolean rawData) {
			this.rawData = rawData;
		}
	}
}
