package app.router;

import connection.ResolverConfig;

public final class RouterFactory {

  public static RouterManager createRouter(ResolverConfig config) {
    RouterManager2 aladdinRouter1 = new RouterManager2(config);
    return aladdinRouter1;
  }
}
