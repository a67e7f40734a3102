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
    int i = -1;
    if (application != null) {
      try {
        int j = application.getPackageManager().getPackageInfo(application.getPackageName(), 0).versionCode;
        i = j;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return i;
  }

  public static String getVersionName(Context context) {
    if (context == null) {
      context = com.alibaba.android.dingtalkbase.AppManager.getInstance().getApplication();
    }
    if (context != null) {
      try {
        String str = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        return str;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return "";
  }
}
