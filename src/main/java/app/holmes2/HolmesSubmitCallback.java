/*
 * Receives Holmes submit notifications with crash details, foreground state and context, and takes
 * no action on any of them.
 */
package app.holmes2;

import com.alibaba.dingtalk.holmes.OnSubmitCallback;
import com.alibaba.dingtalk.holmesinterface.HolmesContext;

public final class HolmesSubmitCallback implements OnSubmitCallback {
  @Override
  public final void onSubmit(
    long id,
    final long durationMs,
    int exceptionType,
    String crashMessage,
    long time,
    boolean isForeground,
    final HolmesContext context,
    boolean isStartup,
    int traceMemory
  ) {
  }
}
