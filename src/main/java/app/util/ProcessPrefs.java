/*
 * Records the main-process category string in the PreferenceUtils shared preferences, under
 * pref_key_process_category.
 */
package app.util;

import android.app.Application;
import android.content.SharedPreferences;

import com.alibaba.android.dingtalkbase.AppManager;
import com.alibaba.doraemon.utils.PrefUtils;

public final class ProcessPrefs {
  public static void initPrefs(Application application) {
    SharedPreferences prefs;
    // The application registered with AppManager is preferred; the argument is used only when that
    // is null.
    if(AppManager.getInstance().getApplication() != null){
      prefs = PrefUtils.getSharedPreferences(AppManager.getInstance().getApplication(),"PreferenceUtils");
    }else{
      prefs = PrefUtils.getSharedPreferences(application,"PreferenceUtils");
    }
    SharedPreferences.Editor editor = prefs.edit();
    String categoryName = "com.alibaba.android.rimet.CATEGORY_MAIN_PROCESS";
    editor.putString("pref_key_process_category", categoryName);
    // apply() updates the in-memory preferences at once and writes to disk in the background,
    // without reporting failure.
    editor.apply();
  }
}
