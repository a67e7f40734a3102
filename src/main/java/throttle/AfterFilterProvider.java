/*
 * Supplies the filter RpcRequestHandler adds to its call's after-encoding list; no throttle rule stands in the sources, so it passes the call on unchanged.
 */
package throttle;

import com.selrovel.idl.client.RequestFilter;

public final class AfterFilterProvider {
    public static RequestFilter create() {
        return handler -> {
        };
    }
}
