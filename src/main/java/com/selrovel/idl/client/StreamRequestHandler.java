/*
 * Handler for streamed calls. The proxy tags its requests with the stream key instead of rpc-msg,
 * and PARTIAL responses call onPartial instead of onSuccess. Cancelling sends the stream key with
 * value cancel.
 */
package com.selrovel.idl.client;

import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.core.Request;

public abstract class StreamRequestHandler<T> extends BaseRequestHandler<T> {
    @Override
    public final void cancel() {
        Request.Builder builder = getRequestBuilder();
        if (builder != null && builder.request != null) {
            caught(new ResultError(CODE_CANCEL, "RPC cancel"), null);
            builder.request.setHeader("stream", "cancel");
            connection.RequestDispatcher.dispatch(builder.request, null, false);
        }
    }

    public abstract void onPartial();
}
