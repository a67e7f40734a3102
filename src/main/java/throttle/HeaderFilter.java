/*
 * Sets its headers on the handler's request before the call goes out.
 */
package throttle;

import com.selrovel.idl.client.RequestFilter;
import com.selrovel.idl.client.RequestHandler;
import com.selrovel.protocol.core.Request;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HeaderFilter implements RequestFilter {
    /**
     * A ConcurrentHashMap, so callers can change headers while apply iterates without a
     * ConcurrentModificationException.
     */
    public final Map<String, String> headers = new ConcurrentHashMap<>();

    @Override
    public void apply(RequestHandler handler) {
        Request.Builder builder = handler.getRequestBuilder();
        // With no request builder there is nothing to set, so the handler passes on unchanged.
        if (builder == null) {
            return;
        }
        for (Map.Entry<String, String> entry : headers.entrySet()) {
            builder.request.setHeader(entry.getKey(), entry.getValue());
        }
    }
}
