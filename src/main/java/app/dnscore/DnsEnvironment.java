/*
 * Keeps the application context the DNS service was initialized with.
 */
package app.dnscore;

import android.content.Context;

public final class DnsEnvironment {
    public static volatile Context context;

    public static void init(Context appContext) {
        context = appContext.getApplicationContext();
    }
}
