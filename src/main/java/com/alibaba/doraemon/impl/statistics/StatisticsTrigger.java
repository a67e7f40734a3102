/*
 * Declares a listener for entering foreground or background, and for sampling in each.
 */
package com.alibaba.doraemon.impl.statistics;

public class StatisticsTrigger {
    public interface OnTriggerListener {
        void onEnterForeground();

        void onEnterBackground();

        void onForegroundSample();

        void onBackgroundSample();
    }
}
