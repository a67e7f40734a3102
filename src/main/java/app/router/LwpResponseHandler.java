/*
 * Converts an LWP lookup response into a DomainList for a ResultCallback. Only an OK response with
 * a body is decoded; every other case, including an exception while decoding or parsing, is logged
 * with the status and reported as null.
 */
package app.router;

import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.schedule.model.DispatcherModule;

import app.deviceinfo.StringUtils2;
import app.headers.ServerTime;
import app.logging.LwpLog;
import app.net.StatusCode;
import codec.JsonCodec;
import connection.ResponseCallback;
import callback.ResultCallback;

public final class LwpResponseHandler implements ResponseCallback {
  public final ResultCallback callback;

  public LwpResponseHandler(ResultCallback callback) {
    this.callback = callback;
  }

  @Override
  public final void onResponse(Object obj) {
    Response response = (Response) obj;
    StatusCode statusCode = response.getStatus();
    byte[] data;
    DomainList domainList;
    if (statusCode == StatusCode.OK) {
      try {
        data = response.body;
        if (data != null) {
          DispatcherModule module = JsonCodec.get("p").decode(data, DispatcherModule.class);
          // expireTime is in seconds with a floor of 3600, and null counts as 0. So 7200 gives now
          // + 7,200,000 ms on the server clock, while null, 0 or 600 give now + 3,600,000 ms.
          long expire = StringUtils2.unboxOrZero(module.expireTime);
          if (expire < 3600L) {
            expire = 3600L;
          }

          expire *= 1000;
          expire += ServerTime.now();

          // parseDomains can still return null on a bad signature or an empty list, and that null
          // reaches the callback on this path.
          domainList = AladdinParser.parseDomains(expire, module.body, module.sign);
          ResultCallback callback = this.callback;
          if (callback != null) {
            callback.apply(domainList);
          }
          return;
        }
      } catch (Exception ex) {}
    }
    LwpLog.logError("[Aladdin] lookupAladdinByLWP response err, status " + Integer.valueOf(statusCode.code));
    ResultCallback callback = this.callback;
    if (callback != null) {
      callback.apply(null);
    }
  }
}
