/*
 * Decides whether the new Bluetooth implementation is enabled, and logs an error for switch
 * lookups that have no implementation. The Bluetooth check passes when the app's target SDK is 33
 * or higher, or when a remote feature switch is open. Each log method first creates the shared
 * ServiceHolder if it does not exist yet.
 */
package app.log;

import android.util.Log;

import com.alibaba.android.dingtalkbase.AppManager;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.utils.CommonUtils;

import holder.ServiceHolder;

public final class CommonSwitchHelper {
  public static boolean isBluetoothNewImplEnabled() {
    final int targetSdkVersion = CommonUtils.getTargetSdkVersion(
      AppManager.getInstance().getApplication()
    );

    // For example, target SDK 31 with the switch open gives true, 33 gives true either way, and 31
    // with the switch closed gives false.
    final boolean isSdkVersionBigEnough = targetSdkVersion >= 33;
    // the switch is always read, even when the SDK version already qualifies
    final boolean isFeatureOpen = DoraemonSwitch.isFeatureOpen(
      "general", "enable_bluetooth_new_impl_v7_android", false
    );
    return isSdkVersionBigEnough || isFeatureOpen;
  }

  public static void logSwitchBooleanNotImpl() {
    // make sure the shared service holder exists
    if (ServiceHolder.instance == null) {
      // The second null check inside the lock stops two threads that both saw null from each
      // creating a holder.
      synchronized (ServiceHolder.class) {
        if (ServiceHolder.instance == null) {
          ServiceHolder.instance = new ServiceHolder();
        }
      }
    }
    Log.e("CommonService", "getSwitchBoolean not impl.");
  }

  /** The log switch is a boolean switch lookup, which has no implementation here either. */
  public static void refreshLogSwitch() {
    logSwitchBooleanNotImpl();
  }

  public static void logSwitchStringNotImpl() {
    // make sure the shared service holder exists
    if (ServiceHolder.instance == null) {
      synchronized (ServiceHolder.class) {
        if (ServiceHolder.instance == null) {
          ServiceHolder.instance = new ServiceHolder();
        }
      }
    }
    Log.e("CommonService", "getSwitchString not impl.");
  }
}
