/*
 * Returns a new Resettable, choosing MapResetAlt when the target-30 feature check on the app
 * context passes and MapReset otherwise.
 */
package app.sync;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.utils.CommonUtils;

import reset.MapReset;
import reset.MapResetAlt;
import reset.Resettable;

public final class FeatureStrategyFactory {

    public static final Resettable createFeatureStrategy() {
        if (CommonUtils.isTarget30FeatureEnable(Doraemon.getContext()))
            return new MapResetAlt();
        else {
            return new MapReset();
        }
    }
}
