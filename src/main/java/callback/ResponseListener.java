/*
 * Callback that receives a named request with its response; NoopResponseListener ignores every
 * call and can be used wherever a listener is required.
 */
package callback;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

public abstract interface ResponseListener {
  public abstract void onResponse(String name, Request request, Response response);

  public static final class NoopResponseListener implements ResponseListener {
    @Override
    public final void onResponse(String name, Request request, Response response) {
    }
  }
}
