/*
 * A converter that turns a SyncInfoModel into a SyncCursor through SyncCursor.fromInfoModel. A
 * null input gives null, and an input of another type throws ClassCastException.
 */
package app.sync.base;

import com.alibaba.wukong.idl.sync.models.SyncInfoModel;

import app.core.ResultCallback;
import tasks.Converter;

public final class SyncInfoConverter extends Converter<SyncInfoModel> {
	
	public SyncInfoConverter(ModelRegistry registry, ResultCallback callback, String output) {
		super(callback, output);
	}

	@Override
	public final Object convert(Object input) {
		return SyncCursor.fromInfoModel((SyncInfoModel)input);
	}

}
