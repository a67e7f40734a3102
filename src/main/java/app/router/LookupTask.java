/*
 * Task that asks for the routing list over the LWP channel and falls back to the HTTP lookup when
 * that path gives nothing. run builds a lookup request, encodes an AladdinModule with the JSON
 * codec keyed "p", and dispatches it with an LwpResponseHandler that hands a DomainList or null to
 * the callback. A non-null list is applied to the router and its listener notified. A null,
 * whether from a disabled connection, empty encoding or a failed response, triggers
 * router.lookupByHttp.
 */
package app.router;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.schedule.model.AladdinModule;

import app.deviceinfo.DeviceInfo;
import app.logging.LwpLog;
import app.lwp.support.LogOptions;
import app.scheduler.TaskExecutor;
import codec.JsonCodec;
import app.headers.RequestHeaderSource;
import connection.RequestDispatcher;
import connection.ResolverConfig;
import net.peldefen.IpStackStrategy;
import callback.ResultCallback;

public final class LookupTask extends TaskExecutor.Task {

  public final RouterManager2 router;

  public final boolean refresh;

  public LookupTask(RouterManager2 router) {
    super("lwp-lookup");
    this.router = router;
    // Always false for tasks built by this constructor; it is passed through to lookupByHttp.
    this.refresh = false;
  }

  @Override
  public final void run() {
    ResolverConfig config = this.router.requestConfig;
    IpStackStrategy strategy = this.router.ipStrategy;

    ResultCallback callback = new ResultCallback() {
      @Override
      public final void apply(Object result) {
        DomainList domainList = (DomainList) result;
        RouterManager.RouterCallback adapter = null;
        if (domainList != null) {
          RouterManager2.applyResponse(router, domainList);
          adapter = router.listener;
          if (adapter == null) {
            return;
          }
        } else {
          // Fall back to the HTTP lookup when the LWP lookup gave no result
          try {
            router.lookupByHttp(refresh);
            return;
          } catch (Exception e) {
            LwpLog.logErrorWithThrowable("[RouterManager] askAladdin by http error", e);
            adapter = router.listener;
            if (adapter == null) {
              return;
            }
          }
        }
        adapter.onSuccess();
      }
    };
    RequestHeaderSource connection = LogOptions.getInstance().getConnection();
    // A present but disabled connection skips the request and goes straight to the HTTP fallback;
    // a null connection does not block sending.
    if (connection != null && !connection.isEnabled()) {
      LwpLog.logError("[Aladdin] lookup but lwp not connected");
      callback.apply(null);
      return;
    }
    Request request = Request.create("/r/Aladdin/lookup");
    request.addHeader("dt", "p");
    request.timeout = 10000L;
    AladdinModule module = new AladdinModule();
    module.dver = 3;
    module.sdkver = "5.0.8.56";
    module.os = "android";
    module.env = config.getEnv();
    module.uid = DeviceInfo.getLastUid();
    if (strategy != null) {
      // requireIpv6 keeps its default when no strategy is set.
      module.requireIpv6 = strategy.supportsIpv6();
    }
    config.onClose();
    module.host = null;
    module.requireOperator = true;

    byte[] data = null;
    // Encoding errors are swallowed and leave data null, which takes the fallback branch below.
    try {
      JsonCodec codec = JsonCodec.get("p");
      data = codec.encode(module, false);
    } catch (Exception e) {
    }
    if (data != null && data.length > 0) {
      request.body = data;
      RequestDispatcher.dispatch(request, new LwpResponseHandler(callback), true);
    } else {
      LwpLog.logError("[Aladdin] lookupAladdinByLWP not send, no req data");
      callback.apply(null);
    }
  }
}
