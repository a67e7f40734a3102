package com.alibaba.doraemon.usability;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;

public class ZeroUsability {
    public static void reportStepCount(String module, String step, String arg) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics != null) {
            statistics.commitCountEvent(module, step, arg, 1.0);
        }
    }
}
