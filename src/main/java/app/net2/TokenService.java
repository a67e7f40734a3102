/*
 * Token callback handed to Gaea after init, holding the resolver config it was built with and a
 * lazily made log tag.
 */
package app.net2;

import app.headers.HeaderBuilder;
import app.lifecycle.Lifecycle;
import com.dingtalk.gaea.jni.GaeaTokenDelegate;
import connection.ResolverConfig;

public final class TokenService implements GaeaTokenDelegate, Lifecycle {

    public Lifecycle.LogTag logger;
    public final ResolverConfig source;

    /**
     * Only the config is stored, in source, which stays fixed for the object's life.
     */
    public TokenService(ResolverConfig config, HeaderBuilder headers) {
        this.source = config;
    }

    @Override
    public final Lifecycle.LogTag getLogger() {
        if (logger == null) {
            logger = new LogTag("[GAEA-LWP] ");
        }
        return logger;
    }
}
