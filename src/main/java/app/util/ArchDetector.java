/*
 * Decides whether the process runs 64-bit and caches the answer in a volatile Boolean shared by
 * all callers. The first caller takes the lock and runs the probes in turn, stopping at the first
 * non-null answer. Each probe returns null instead of throwing, and reports its error through
 * TraceUtils when a Doraemon context exists. If every probe fails, the cached value becomes false.
 */
package app.util;

import android.util.Log;

import com.alibaba.android.dingtalkbase.utils.TraceUtils;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.utils.StringUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public final class ArchDetector {
  public static final Object lock = new Object();
  public static volatile Boolean is64Bit;

  /**
   * Tries Process.is64Bit(), then the path of the ART library, then Unsafe's address size.
   */
  public static boolean detect64Bit() {
    // Fast path without the lock; once the cache holds a value it is never reset to null, so later
    // calls never probe again.
    if (is64Bit != null) {
      return is64Bit.booleanValue();
    } else {
      synchronized(lock) {
        try {
          // Process.is64Bit() exists only from API 23; on older systems the call throws, and the
          // Throwable catch absorbs it.
          is64Bit = android.os.Process.is64Bit();
        } catch (Throwable e) {
          String reason = StringUtils.getAppendString("get is64Bit error,", Log.getStackTraceString(e));
          if (Doraemon.getContext() != null) {
            TraceUtils.trace("dingtalkbase", "a", reason);
          }
        }

        if (is64Bit != null) {
          return is64Bit.booleanValue();
        } else {
          is64Bit = checkFindLibrary();
          if (is64Bit != null) {
            return is64Bit.booleanValue();
          } else {
            is64Bit = checkUnsafe();
            if (is64Bit != null) {
              return is64Bit.booleanValue();
            }
          }
        }
      }
      // Reached only when all three probes returned null; this write happens after the lock is
      // released.
      is64Bit = Boolean.FALSE;
      return is64Bit;
    }
  }

  public static Boolean checkFindLibrary() {
    try {
      ClassLoader cl = Doraemon.getContext().getClassLoader();
      Method findLibraryMethod = ClassLoader.class.getDeclaredMethod("findLibrary", new Class[]{String.class});
      // The reflected findLibrary asks the app's class loader for the path of the art library. A
      // path containing lib64 means 64-bit; a null path falls through to null.
      String artPath = (String)findLibraryMethod.invoke(cl, new Object[]{"art"});
      if (artPath != null) {
        return artPath.contains("lib64");
      }
    } catch (Throwable e) {
      String reason = StringUtils.getAppendString("findLibrary is64Bit error,", Log.getStackTraceString(e));
      if (Doraemon.getContext() != null) {
        TraceUtils.trace("dingtalkbase", "a", reason);
      }
    }

    return null;
  }

  public static Boolean checkUnsafe() {
    Class unsafeCls = null;
    Object unsafe = null;

    try {
      unsafeCls = Class.forName("sun.misc.Unsafe");
      Field theUnsafeField = unsafeCls.getDeclaredField("theUnsafe");
      theUnsafeField.setAccessible(true);
      // theUnsafe is a static field, so get(null) reads it once setAccessible has lifted the
      // private access check.
      unsafe = theUnsafeField.get(null);
    } catch (Throwable e) {
      e.printStackTrace();
      String reason = StringUtils.getAppendString("get Unsafe error,", Log.getStackTraceString(e));
      if (Doraemon.getContext() != null) {
        TraceUtils.trace("dingtalkbase", "a", reason);
      }
      unsafeCls = null;
      unsafe = null;
    }

    if (unsafeCls != null && unsafe != null) {
      try {
        Method addressSizeMethod = unsafeCls.getDeclaredMethod("addressSize");
        addressSizeMethod.setAccessible(true);
        Object addressSize = addressSizeMethod.invoke(unsafe);
        if (addressSize instanceof Integer) {
          // addressSize is the pointer width in bytes: 8 gives true and 4 gives false. A result
          // that is not an Integer falls through to null.
          return ((Integer)addressSize).intValue() == 8;
        }
      } catch (Throwable e) {
        e.printStackTrace();
        String reason = StringUtils.getAppendString("call addressSize method error,", Log.getStackTraceString(e));
        if (Doraemon.getContext() != null) {
          TraceUtils.trace("dingtalkbase", "a", reason);
        }
      }
    }

    return null;
  }
}
