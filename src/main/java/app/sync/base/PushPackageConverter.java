/*
 * A converter that returns its input cast to SyncPushPackageModel. A null input passes through
 * unchanged, and an input of any other type throws ClassCastException.
 */
package app.sync.base;

import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;

import app.core.ResultCallback;
import tasks.Converter;

public final class PushPackageConverter extends Converter<SyncPushPackageModel> {

    public PushPackageConverter(ModelRegistry registry, ResultCallback callback, String output) {
        super(callback, output);
    }

    @Override
    public final Object convert(Object input) {
        return (SyncPushPackageModel) input;
    }


}
