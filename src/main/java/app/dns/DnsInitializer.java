/*
 * Holds the application context and a lazily built DnsResolver that is handed out as the
 * DnsService. getInstance creates the resolver once under a class lock. init stores the context
 * and initializes the DNS environment and the ORM database with the DNS configuration.
 */
package app.dns;

import android.content.Context;

import app.dnscore.DnsEnvironment;

import com.alibaba.alimei.orm.AlimeiOrm;
import com.android.dns.db.DnsConfiguration;

public final class DnsInitializer {

  public static Context appContext;
  public static volatile DnsResolver instance;

  public static DnsService getInstance(Context context) {
    if (instance == null) {
      synchronized (DnsInitializer.class) {
        if (instance == null) {
          // Only the first call stores its context; later calls return the existing resolver and
          // ignore theirs.
          appContext = context.getApplicationContext();
          instance = new DnsResolver();
        }
      }
    }
    return instance;
  }

  public static void init(Context appContext) {
    DnsInitializer.appContext = appContext.getApplicationContext();

    DnsEnvironment.init(DnsInitializer.appContext);

    AlimeiOrm.initialize(appContext, DnsConfiguration.getDatabaseConfigs());
  }

}
