/*
 * Builds one debug line from a tag and its messages, cuts each message longer than 3000
 * characters, and writes the line to Logcat under "CommonService". Any throwable is swallowed, so
 * a logging call never fails its caller.
 */
package app.log;

import android.util.Log;

import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;

import holder.ServiceHolder;

public final class TaggedLogger {
  public static void log(final String tag, final String... messages) {
    try {
      // log level is debug
      final DDStringBuilder builder = DDStringBuilderProxy.getDDStringBuilder();

      builder.append("tag=");
      builder.append(tag);
      builder.append(" ");

      // Messages are joined with no separator between them, and a null message throws, which the
      // catch below absorbs, so nothing is logged.
      for (String message : messages) {
        // msg too long
        if (message.length() > 3000) {
          // A 3500-character message keeps its first 3000 characters and gets "...(hide 500
          // chars)" appended.
          final long hidden = message.length() - 3000;

          builder.append(message.substring(0, 3000)).append("...(hide ").append(hidden).append(" chars)");
        } else {
          builder.append(message);
        }
      }

      // make sure the shared service holder exists
      if (ServiceHolder.instance == null) {
        synchronized (ServiceHolder.class) {
          if (ServiceHolder.instance == null) {
            ServiceHolder.instance = new ServiceHolder();
          }
        }
      }

      final String description = builder.toString();
      // The tag shows up twice, here and in the "tag=" prefix inside the description.
      Log.d("CommonService", "module=dt-common, tag=" + tag + ", description=" + description);
    } catch (final Throwable t) {
      // catch all
    }
  }
}
