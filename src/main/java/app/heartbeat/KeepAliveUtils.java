/*
 * Makes the random wake-or-not choice for the next background alarm, and builds the explicit
 * keep-alive intent. shouldPing picks a probability by how long the app has been in the background
 * plus the coming interval, using a row chosen by a Foreground flag.
 */
package app.heartbeat;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.doraemon.utils.CommonUtils;
import com.selrovel.protocol.android.Foreground;

public final class KeepAliveUtils {

    /**
     * Row 0 is used when Foreground.getInstance().hasChanged is set and row 1 otherwise; columns are time bands. Row
     * 0 starts at 0, so under its threshold it never wakes.
     */
    public static final double[][] probabilities = new double[][]{
            {0, 1, 0.9, 0.8, 0.8}, {1, 0.8, 0.8, 0.8, 0.8}};

    public static int pingCount;

    // 仅在后台时按在后台的累计时长分段，以对应概率决定是否唤醒
    public static boolean shouldPing(long defaultInterval) {
        if (Foreground.getInstance().isForeground) {
            return false;
        }

        boolean changed = Foreground.getInstance().hasChanged;
        int backStatusIndex = 0;
        if (!changed) {
            backStatusIndex = 1;
        }

        // The first band ends at 210000 ms, or at 650000 ms when Foreground.getInstance().hasChanged is set.
        long defaultDelay = 180000 + 30000;
        if (changed) {
            defaultDelay = 600000 + 50000;
        }

        Foreground foreground = Foreground.getInstance();
        // Example with i unset: bgTime 100000 plus interval 210000 gives 310000, which is past
        // 210000 and within one hour, so column 1 applies with probability 0.8.
        long bgTime = foreground.lastBackgroundTime <= 0 ? 0 : SystemClock.elapsedRealtime() - foreground.lastBackgroundTime;
        defaultInterval = Math.max(defaultInterval, 0);
        long totalTime = bgTime + defaultInterval;
        if (totalTime < defaultDelay) {
            return Math.random() < probabilities[backStatusIndex][0];

        } else if (totalTime <= 3600 * 1000) {
            return Math.random() < probabilities[backStatusIndex][1];

        } else if (totalTime <= 3600 * 1000 * 2) {
            return Math.random() < probabilities[backStatusIndex][2];

        } else if (totalTime <= 3600 * 1000 * 3) {
            return Math.random() < probabilities[backStatusIndex][3];

        } else {
            return Math.random() < probabilities[backStatusIndex][4];
        }
    }

    /**
     * Returns null for a null context; otherwise an explicit intent with action "app_keep_alive",
     * adding the extra only when it is non-empty.
     */
    public static Intent buildIntent(Context context, Class<?> receiver, String extra) {
        if (context == null) {
            return null;
        }
        Intent intent = new Intent(context, receiver);
        intent.setAction("app_keep_alive");
        if (!TextUtils.isEmpty(extra)) {
            intent.putExtra("extra", extra);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                CommonUtils.getTargetSdkVersion(context) >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent.setPackage(context.getPackageName());
        }
        return intent;
    }
}
