/*
 * Proxy-info callback given to Gaea. Its constructor keeps nothing from the config.
 */
package app.net2;

import com.dingtalk.gaea.jni.GaeaProxyInfoDelegate;
import connection.ResolverConfig;

public final class ProxyInfoService implements GaeaProxyInfoDelegate {

    public ProxyInfoService(ResolverConfig config) {

    }
}
