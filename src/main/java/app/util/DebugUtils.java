/*
 * String helpers for diagnostics: a throwable's full stack trace as text, and concatenation of
 * several strings through a pooled builder.
 */
package app.util;

import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.regex.Pattern;

public final class DebugUtils {
  public static final int NONE;

  static {
     NONE = 0;
    Pattern.compile("\\s*|\t|\r|\n");
  }

  public static String stackTraceOf(Throwable t) {
    StringWriter sw = new StringWriter();
    // printStackTrace writes into the StringWriter, so the text matches what would go to stderr,
    // including any causes.
    t.printStackTrace(new PrintWriter(sw));
    return sw.toString();
  }

  public static String concat(String... strings) {
    try {
      // The pooled DDStringBuilder is tried first. Any Throwable, even partway through appending,
      // restarts from the beginning with a plain builder, so partial output is never returned. A
      // null array throws in both paths.
      DDStringBuilder sb = DDStringBuilderProxy.getDDStringBuilder();
      String[] keys = strings;
      int length = strings.length;

      for(int i = 0; i < length; ++i) {
        String key = keys[i];
        sb.append(key);
      }

      return sb.toString();
    } catch (Throwable e) {
      // plain StringBuilder when the pooled builder is unavailable
      StringBuilder sb = new StringBuilder();
      String[] keys = strings;
      int length = strings.length;

      for(int i = 0; i < length; ++i) {
        String key = keys[i];
        sb.append(key);
      }

      return sb.toString();
    }
  }
}
