/*
 * Every method here logs through CommonSwitchHelper.logSwitchStringNotImpl and then returns
 * whatever ConvertVoUtil gives for a null input.
 */
package convert;

import com.alibaba.android.dingtalkbase.utils.ConvertVoUtil;

import app.log.CommonSwitchHelper;

public final class NumberDefaults {

    /**
     * The int results pass through ConvertVoUtil.toInteger(null) and the long result through
     * ConvertVoUtil.toLong(null).
     */
    public static int defaultInt() {
        CommonSwitchHelper.logSwitchStringNotImpl();
        return ConvertVoUtil.toInteger(null);
    }

    public static int defaultInteger() {
        CommonSwitchHelper.logSwitchStringNotImpl();
        return ConvertVoUtil.toInteger(null);
    }

    public static int defaultCount() {
        CommonSwitchHelper.logSwitchStringNotImpl();
        return ConvertVoUtil.toInteger(null);
    }

    public static long defaultLong() {
        CommonSwitchHelper.logSwitchStringNotImpl();
        return ConvertVoUtil.toLong(null);
    }
}
