/*
 * Shared instance, created at class load, holding the SyncFacade returned by getInstance.
 */
package app.report;

import app.sync.SyncFacade;

public final class SdkHolder {

  public static final SdkHolder INSTANCE = new SdkHolder();

  public final SyncFacade core = SyncFacade.getInstance();

  public SdkHolder() {

  }
}
