/*
 * Commits custom statistic events through the STATISTICS artifact, registering each module and
 * point pair once before its first commit. A gate first requires QwenMiniCore to be initialized
 * and user tracking to be enabled. If the gate fails, or the artifact is absent or not a
 * Statistics, the call returns silently.
 */
package com.alibaba.qwen.minicore.statistics

import com.alibaba.doraemon.Doraemon
import com.alibaba.doraemon.statistics.Statistics
import com.alibaba.qwen.minicore.QwenMiniCore
import com.alibaba.qwen.minicore.log.QwenLog

class QNStatistics private constructor() {
    companion object {
        private const val TAG = "QNStatistics"
        /**
         * Shared by all callers and threads and guarded by synchronizing on the map itself.
         * Entries are never removed, so each pair is registered at most once per process.
         */
        private val registeredPoints = mutableMapOf<Pair<String, String>, Boolean>()

        @JvmStatic
        fun commit(
            module: String,
            point: String,
            dimens: Map<String, String>,
            measures: Map<String, Double>
        ) {
            if (!checkUserTrackEnabled()) {
                return
            }
            val statistics = getStatistics() ?: return
            synchronized(registeredPoints) {
                val token = module to point
                // Registration uses the dimension and measure keys of the first commit for a pair;
                // a later commit with other keys does not register again.
                if (registeredPoints[token] != true) {
                    statistics.registerStatEvent(module, point, dimens.keys, measures.keys)
                    registeredPoints[token] = true
                }
            }
            QwenLog.i(
                TAG,
                "commit module=$module point=$point dimensions=$dimens measures=$measures"
            )
            // Runs outside the lock, so only the registration step is serialized between threads.
            statistics.commitStatEvent(module, point, dimens, measures)
        }

        private fun checkUserTrackEnabled(): Boolean {
            val core = QwenMiniCore.getInstance()
            if (!core.isInitialized) {
                QwenLog.w(
                    TAG,
                    "QwenMiniCore not initialized. Call QwenMiniCore.getInstance().init() first."
                )
                return false
            }
            return core.config.enableUserTrack
        }

        private fun getStatistics(): Statistics? {
            // as? yields null when the artifact is missing or of another type, which makes commit
            // return early.
            return Doraemon.getArtifact("STATISTICS") as? Statistics
        }
    }
}
