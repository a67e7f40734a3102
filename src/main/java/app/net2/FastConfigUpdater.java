/*
 * Fast-config callback handed to Gaea when the filter flag is on. Its constructor stores nothing.
 */
package app.net2;

import com.dingtalk.gaea.jni.GaeaFastConfigUpdateInterface;
import connection.ResolverConfig;

public final class FastConfigUpdater implements GaeaFastConfigUpdateInterface {

    public FastConfigUpdater(ResolverConfig config) {

    }
}
