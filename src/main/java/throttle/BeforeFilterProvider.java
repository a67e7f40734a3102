/*
 * Supplies the filter RpcRequestHandler adds to its call's before-encoding list; no throttle rule stands in the sources, so it passes the call on unchanged.
 */
package throttle;

import com.selrovel.idl.client.RequestFilter;

public final class BeforeFilterProvider {
    public static RequestFilter create() {
        return handler -> {
        };
    }
}
