/*
 * Records each native library load outcome as one statistics event carrying the ABI width, library
 * name and result. The event layout is registered once before the first commit.
 */
package nativelib;

import android.text.TextUtils;

import app.util.ArchDetector;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

public final class StatisticsReporter {

    /**
     * Fetched once, when the class initializes.
     */
    public static final Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");

    public static volatile boolean registered = false;

    public static void commitLoadResult(String soName, String result) {
        // An empty name or result is dropped without registering or committing.
        if (!TextUtils.isEmpty(soName) && !TextUtils.isEmpty(result)) {
            if (!registered) {
                // Registration declares the three dimension names that every later commit fills
                // in; no measures are declared.
                synchronized (StatisticsReporter.class) {
                    if (!registered) {
                        DimensionSet dimensionSet = DimensionSet.create();
                        dimensionSet.addDimension("abi_type");
                        dimensionSet.addDimension("so_name");
                        dimensionSet.addDimension("load_result");
                        MeasureSet measureSet = MeasureSet.create();
                        statistics.register("dingtalkbase",
                                "so_relinker", dimensionSet, measureSet, true);
                        registered = true;
                    }
                }
            }
            DimensionValueSet dimensionValueSet = DimensionValueSet.create();
            // ArchDetector.detect64Bit chooses "64" or "32" for each event.
            dimensionValueSet.setValue("abi_type", ArchDetector.detect64Bit() ? "64" : "32");
            dimensionValueSet.setValue("so_name", soName);
            dimensionValueSet.setValue("load_result", result);
            // With no measure values, each commit carries only the three dimension values.
            MeasureValueSet measureValueSet = MeasureValueSet.create();
            statistics.commit("dingtalkbase", "so_relinker", dimensionValueSet, measureValueSet);
        }
    }
}
