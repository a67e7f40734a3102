/*
 * Always creates a RouterManager2 for the given config as the RouterManager.
 */
package app.router;

import connection.ResolverConfig;

public final class RouterFactory {

  public static RouterManager createRouter(ResolverConfig config) {
    return new RouterManager2(config);
  }
}
