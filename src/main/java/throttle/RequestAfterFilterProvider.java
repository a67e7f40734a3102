/*
 * Supplies the filter RpcRequestHandler adds to its call's response-arrival list; no throttle rule stands in the sources, so it passes the call on unchanged.
 */
package throttle;

import com.selrovel.idl.client.RequestFilter;

public final class RequestAfterFilterProvider {
    public static RequestFilter create() {
        return handler -> {
        };
    }
}
