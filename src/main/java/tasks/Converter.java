/*
 * An IDL request handler that hands a call's result, after convert, to a ResultCallback, and its
 * error to the callback's onException. The result type is the subclass's type argument.
 * Attributes such as mid are put here and read while the request is built.
 */
package tasks;

import com.selrovel.idl.client.BaseRequestHandler;
import com.selrovel.idl.service.ResultError;

import app.core.ResultCallback;

public abstract class Converter<T> extends BaseRequestHandler<T> {
    public final ResultCallback callback;
    public final String output;
    public String pipeline;

    public Converter(ResultCallback callback, String output) {
        this.callback = callback;
        this.output = output;
    }

    public abstract Object convert(Object input);

    @Override
    public void onSuccess(T resp) {
        super.onSuccess(resp);
        if (callback != null) {
            callback.onSuccess(convert(resp));
        }
    }

    @Override
    public void caught(ResultError error, Throwable t) {
        super.caught(error, t);
        if (callback != null) {
            callback.onException(error != null ? error.code : "", error != null ? error.reason
                    : (t != null ? t.getMessage() : ""));
        }
    }
}
