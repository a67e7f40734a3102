/*
 * Reads the app's version code and name from the package manager. When given null, it falls back
 * to the application held by AppManager.
 */
package appinfo;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;

import com.alibaba.android.dingtalkbase.AppManager;

public final class AppInfoUtils {
  public static int getVersionCode(Application application) {
    if (application == null) {
      application = AppManager.getInstance().getApplication();
    }
    // -1 is returned when no application is available or the lookup throws.
    int versionCode = -1;
    if (application != null) {
      try {
        versionCode = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return versionCode;
  }

  public static String getVersionName(Context context) {
    if (context == null) {
      context = com.alibaba.android.dingtalkbase.AppManager.getInstance().getApplication();
    }
    if (context != null) {
      try {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    // An empty string is returned when no context is available or the lookup throws.
    return "";
  }
}
