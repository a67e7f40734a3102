/*
 * Registers the holmes sdk_disk_statistics metric with the statistics artifact when the companion
 * object is first initialized. The metric has three cache and init measures and three success or
 * space dimensions.
 */
package app.stats

import com.alibaba.doraemon.Doraemon
import com.alibaba.doraemon.statistics.Statistics
import com.alibaba.mtl.appmonitor.model.DimensionSet
import com.alibaba.mtl.appmonitor.model.MeasureSet

class StatisticsRegistrar {

    companion object {
        init {
            // The artifact cast runs outside the try, so a failure there escapes the initializer,
            // while any failure during registration is ignored.
            val statistics = Doraemon.getArtifact("STATISTICS") as Statistics;

            try {
                val measureSet = MeasureSet.create()
                measureSet.addMeasure("cache_count")
                measureSet.addMeasure("cache_size")
                measureSet.addMeasure("init_cost")

                val dimensionSet = DimensionSet.create()
                dimensionSet.addDimension("init_success")
                dimensionSet.addDimension("so_load_success")
                dimensionSet.addDimension("low_space")

                statistics.register(
                    "holmes",
                    "sdk_disk_statistics",
                    dimensionSet,
                    measureSet
                )
            } catch (e: Throwable) {
            }
        }
    }
}
