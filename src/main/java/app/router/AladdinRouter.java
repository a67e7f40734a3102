/*
 * Routes connections through a native routing library: it asks that library for the best endpoint
 * or all suitable endpoints of a fixed host and reports back how each URI behaved. Reporting,
 * reset and network updates are ignored until init has succeeded, which needs AladdinManager to
 * report the library as loaded. init also records the local IP stack, which onNetworkChanged
 * refreshes and forwards to the library together with the network type. Queries block for at most
 * one second on a latch for the library's callback, and the host is chosen by ConnectionType
 * ordinal or by the long-link flag.
 */
package app.router;

import android.os.SystemClock;
import android.text.TextUtils;

import com.dingtalk.aladdin.AladdinNative;
import com.dingtalk.aladdin.jni.ConnectStateOpen;
import com.dingtalk.aladdin.jni.GetBestUriCallbackOpen;
import com.dingtalk.aladdin.jni.GetSuitableUrisCallbackOpen;
import com.dingtalk.aladdin.jni.LocalIPStackTypeOpen;
import com.dingtalk.aladdin.jni.NetworkStatusOpen;
import com.dingtalk.aladdin.jni.NetworkTypeOpen;
import com.dingtalk.aladdin.jni.Scene;
import com.dingtalk.aladdin.jni.SiteType;
import com.dingtalk.aladdin.jni.UriOpen;
import com.dingtalk.aladdin.jni.UriStatusOpen;

import app.logging.LwpLog;
import app.lwp.transport.ConnectionType;
import app.net2.AladdinManager;
import app.net2.ServerHostCatalog;
import connection.ResolverConfig;
import net.peldefen.IpStackDetector;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class AladdinRouter implements RouterManager {
  /**
   * Shared instance taken from the AladdinManager singleton at construction; every query and
   * status report goes through it.
   */
  public final AladdinNative aladdin;

  public final ResolverConfig config;

  /**
   * Null until init succeeds; getLocalIpStackType reports 0 while it is null.
   */
  public LocalIPStackTypeOpen localIpStack;

  /**
   * Volatile so a thread calling a report method sees the flag set by whichever thread ran init.
   */
  public volatile boolean initialized = false;

  @Override
  public final boolean isRequestTooFrequent() {
    AladdinManager aladdinManager = AladdinManager.getInstance();
    // Uses elapsedRealtime, which keeps counting through sleep and ignores wall-clock changes.
    // With the last request at 100,000 ms and now at 115,000 ms the gap is 15,000, below 20,000,
    // so the method returns true. This check does not update lastRequestTime itself.
    long sinceLastRequest = SystemClock.elapsedRealtime() - aladdinManager.lastRequestTime.get();
    if (sinceLastRequest < 20000L) {
      LwpLog.logError("[Aladdin] askAladdin too frequently " + sinceLastRequest);
      return true;
    }
    return false;
  }

  @Override
  public final void init() {
    // Once init has succeeded, later calls return at once. If the library is not loaded the flag
    // stays false, so a later call tries again.
    if (this.initialized) {
      return;
    }
    AladdinManager.getInstance().getClass();
    if (AladdinManager.isLibraryLoaded()) {
      LwpLog.logInfo("[Aladdin] Aladdin init");
      AladdinManager.getInstance().initWithAppKey(null, config);
      this.localIpStack = IpStackDetector.detectIpStack();
      this.initialized = true;
    }
  }

  @Override
  public final List<Vip> getSuitableVipsOfType(ConnectionType connectionType) {
    // Depends on ConnectionType declaration order. Ordinals 2 and 1 pick their own hosts, 0 falls
    // out of the switch to the default host, and any other ordinal returns null.
    switch (connectionType.ordinal()) {
      default:
        return null;
      case 2:
        return getSuitableVipsByHost("quic.chat.example");
      case 1:
        return getSuitableVipsByHost("lws-eos.chat.example");
      case 0:
    }
    return getSuitableVipsByHost("lws.chat.example");
  }

  @Override
  public final List<Vip> getSuitableVips(boolean useLongLinkPort) {
    if (useLongLinkPort) {
      return getSuitableVipsByHost("lws-eos.chat.example");
    }
    return getSuitableVipsByHost("lws.chat.example");
  }

  @Override
  public final Vip getBestVipOfType(ConnectionType connectionType) {
    switch (connectionType.ordinal()) {
      default:
        return null;
      case 2:
        return getBestVipByHost("quic.chat.example");
      case 1:
        return getBestVipByHost("lws-eos.chat.example");
      case 0:
    }
    return getBestVipByHost("lws.chat.example");
  }

  @Override
  public final Vip getBestVip(boolean useLongLinkPort) {
    if (useLongLinkPort) {
      return getBestVipByHost("lws-eos.chat.example");
    }
    return getBestVipByHost("lws.chat.example");
  }

  public AladdinRouter(ResolverConfig config) {
    this.config = config;
    this.aladdin = AladdinManager.getInstance().getAladdin();
  }

  public final Vip getBestVipByHost(String host) {
    if (TextUtils.isEmpty(host)) {
      return null;
    }
    LwpLog.logInfoFormatted("[Aladdin] get best vip for %s", new Object[] { host });
    // The Vip is created with a null URI and the request time from elapsedRealtime, and is what
    // this method returns unless the wait is interrupted.
    final Vip vip = new Vip(null, SystemClock.elapsedRealtime());
    final CountDownLatch latch = new CountDownLatch(1);
    this.aladdin.getBestUri(host, new GetBestUriCallbackOpen() {
    });

    try {
      // Blocks the caller for up to 1000 ms. On interruption the interrupt flag is restored and
      // null is returned.
      latch.await(1000L, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
      return null;
    }
    LwpLog.logInfo("[Aladdin] END get best vip");
    return vip;
  }

  @Override
  public final void onConfigChanged(RouteListener routeListener) {
    AladdinManager.getInstance().getClass();
  }

  @Override
  public final void markUriSuccess(URI uri, boolean useLongLinkPort) {
    if (!this.initialized) {
      LwpLog.logWarn("[Aladdin] aladdin not init");
      return;
    }
    UriStatusOpen uriStatusOpen = new UriStatusOpen();
    // Status is keyed by the full URI string. The timestamp uses elapsedRealtime, so it counts
    // from boot, not wall-clock time.
    uriStatusOpen.uri = new UriOpen(uri.toString(), ServerHostCatalog.getHostChecked(3), SiteType.KUNDEFINESITE, Scene.KUNSPECIFICADDRESS);
    uriStatusOpen.state = ConnectStateOpen.KCONNECTSUCCESS;
    uriStatusOpen.timestamp = SystemClock.elapsedRealtime();
    this.aladdin.updateUriStatus(uriStatusOpen);
    LwpLog.logInfoFormatted("[Aladdin] uri %s success", new Object[] { uri.toString() });
  }

  @Override
  public final void markUriFailed(URI uri, boolean useLongLinkPort, boolean openLongConnectionInterface) {
    if (!this.initialized) {
      LwpLog.logWarn("[Aladdin] aladdin not init");
      return;
    }
    UriStatusOpen uriStatusOpen = new UriStatusOpen();
    uriStatusOpen.uri = new UriOpen(uri.toString(), ServerHostCatalog.getHostChecked(3), SiteType.KUNDEFINESITE, Scene.KUNSPECIFICADDRESS);
    ConnectStateOpen connectStateOpen = ConnectStateOpen.KDISCONNECTEXCEPTION;
    // openLongConnectionInterface selects the reported state: KCONNECTFAILED when true,
    // KDISCONNECTEXCEPTION when false.
    if (openLongConnectionInterface) {
      connectStateOpen = ConnectStateOpen.KCONNECTFAILED;
    }
    uriStatusOpen.state = connectStateOpen;
    uriStatusOpen.timestamp = SystemClock.elapsedRealtime();
    this.aladdin.updateUriStatus(uriStatusOpen);
    LwpLog.logInfoFormatted("[Aladdin] uri %s fail [%s]", new Object[] { uri.toString(), openLongConnectionInterface+""});
  }

  @Override
  public final void updateVips(ArrayList<Vip> vips) {
  }

  public final ArrayList getSuitableVipsByHost(String host) {
    if (TextUtils.isEmpty(host)) {
      return null;
    }
    LwpLog.logInfoFormatted("[Aladdin] get suitable vips for %s", new Object[] { host });
    final ArrayList vips = new ArrayList();
    final CountDownLatch latch = new CountDownLatch(1);
    this.aladdin.getSuitableUris(host, new GetSuitableUrisCallbackOpen() {
    });

    try {
      // Unlike getBestVipByHost, an interruption here still returns a list, after restoring the
      // interrupt flag.
      latch.await(1000L, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      e.printStackTrace();
      Thread.currentThread().interrupt();
    }
    LwpLog.logInfo("[Aladdin] END get suitable vips");
    // A new ArrayList copy is returned, so later changes to vips do not show up in the caller's
    // list.
    return new ArrayList(vips);
  }

  @Override
  public final void removeInvalidVip(URI uri, boolean useLongLinkPort) {
    if (!initialized) {
      LwpLog.logWarn("[Aladdin] aladdin not init");
      return;
    }
    UriStatusOpen uriStatusOpen = new UriStatusOpen();
    uriStatusOpen.uri = new UriOpen(uri.toString(), ServerHostCatalog.getHostChecked(3), SiteType.KUNDEFINESITE, Scene.KUNSPECIFICADDRESS);
    // Removal is reported to the library as a KFATALERROR status for the URI.
    uriStatusOpen.state = ConnectStateOpen.KFATALERROR;
    uriStatusOpen.timestamp = SystemClock.elapsedRealtime();
    this.aladdin.updateUriStatus(uriStatusOpen);
    LwpLog.logInfoFormatted("[Aladdin] uri %s invalid", new Object[] { uri.toString() });
  }

  @Override
  public final boolean isAvailable()
  {
    // Reports availability unconditionally, even before init.
    return true;
  }

  @Override
  public final void onNetworkChanged() {
    if (!this.initialized) {
      LwpLog.logWarn("[Aladdin] aladdin not init");
      return;
    }
    // The stack is re-detected first, so the library update and getLocalIpStackType both see the
    // new value.
    this.localIpStack = IpStackDetector.detectIpStack();
    AladdinManager.getInstance().getClass();
    Object[] args = new Object[2];
    NetworkTypeOpen networkTypeOpen = AladdinManager.buildNetworkType();
    this.aladdin.updateNetworkStatus(new NetworkStatusOpen(networkTypeOpen, this.localIpStack));
    args[0] = this.localIpStack.getValue();
    args[1] = networkTypeOpen.getValue();
    LwpLog.logInfoFormatted("[Aladdin] net changed, stack %d , net %d", args);
  }

  @Override
  public final void requestLookup(boolean lwpDown) {
  }

  @Override
  public final void clear() {
    if (!this.initialized) {
      LwpLog.logWarn("[Aladdin] aladdin not init");
      return;
    }
    // Delegates to the library's reset; ignored before init.
    this.aladdin.reset();
  }

  @Override
  public final int getLocalIpStackType() {
    // Read once into a local, so a concurrent onNetworkChanged cannot replace it between the null
    // check and getValue.
    LocalIPStackTypeOpen ipStack = this.localIpStack;
    if (ipStack != null) {
      return ipStack.getValue();
    }
    return 0;
  }
}
