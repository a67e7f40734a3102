/*
 * Handles the reply to a native query for log file sizes. It parses the JSON, keeps the files
 * larger than the configured limit, and asks the native layer for per-module stats on the biggest
 * one. ModuleStatsCallback receives those stats and flags a module when its record-count and
 * string-byte shares both reach a threshold, taken from a white list or a default. Every step is
 * written to the trace helper, and also to logcat when the controller is debuggable.
 */
package app.holmes2

import android.util.Log
import app.report.TraceHelper
import com.alibaba.android.dingtalkbase.AppManager
import com.alibaba.doraemon.Doraemon
import com.alibaba.dingtalk.holmes.LogFilesInfo
import com.alibaba.dingtalk.holmes.ModuleStats
import com.alibaba.dingtalk.holmes.OnQueryLogFilesInfo
import com.alibaba.dingtalk.holmes.OnQueryModuleStats
import com.alibaba.dingtalk.holmes.jni.HolmesJni
import com.alibaba.dingtalk.holmes.utils.HolmesGrayUtils
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.HashMap
import java.util.UUID

/**
 * Both callbacks use this as the logcat tag and the trace tag.
 */
private const val TAG = "jni.holmes"

/**
 * Looks for Holmes log files above the configured size limit and queries module stats for the largest one.
 */
class LogVolumeChecker(private val owner: HolmesController) : OnQueryLogFilesInfo {
    override fun onQueryLogFilesInfo(info: String?) {
        // The raw reply is logged before any check, so null, empty or unparseable replies still
        // leave a trace.
        val jsonResult = "checkLogVolumeException jsonResult: $info"
        if (HolmesController.instance.debuggable) {
            Log.i(TAG, jsonResult)
        }
        TraceHelper.traceInfo(TAG, jsonResult, "holmes")

        if (info.isNullOrEmpty()) {
            return
        }

        // A reply that does not parse ends the check here, with no further trace.
        val filesInfo = LogFilesInfo.fromJson(info) ?: return
        val maxBytes = HolmesGrayUtils.volumeMaxFileSize.toLong()

        // The comparison is strict: with a limit of 100, a file of exactly 100 bytes is left out
        // and a file of 150 bytes is kept.
        val exceedFiles = filesInfo.files.filter { it.sizeBytes > maxBytes }
        if (exceedFiles.isEmpty()) {
            val noExceptionMsg = "checkLogVolumeException: no volume exception found"
            if (HolmesController.instance.debuggable) {
                Log.i(TAG, noExceptionMsg)
            }
            TraceHelper.traceInfo(TAG, noExceptionMsg, "holmes")
            return
        }

        // Select the file with the largest size
        val largestFile = exceedFiles.maxByOrNull { it.sizeBytes } ?: return

        val fileSelectedMsg =
                "checkLogVolumeException largest file: path=${largestFile.path}, sizeBytes=${largestFile.sizeBytes}"
        if (HolmesController.instance.debuggable) {
            Log.i(TAG, fileSelectedMsg)
        }
        TraceHelper.traceInfo(TAG, fileSelectedMsg, "holmes")

        // Call JNI to query detailed stats for this file
        HolmesJni.holmesQueryModuleStats(
            largestFile.path,
            ModuleStatsCallback(owner, largestFile)
        )
    }

    /**
     * largestFile is a plain constructor parameter, not a property, so the callback does not keep
     * it.
     */
    class ModuleStatsCallback(
        private val owner: HolmesController,
        largestFile: LogFilesInfo.FileInfo
    ) : OnQueryModuleStats {
        override fun onQueryModuleStats(result: String?) {
            val resultJson = "checkLogVolumeException moduleStats jsonResult: $result"
            if (HolmesController.instance.debuggable) {
                Log.i(TAG, resultJson)
            }
            TraceHelper.traceInfo(TAG, resultJson, "holmes")

            if (result.isNullOrEmpty()) return
            val statsInfo = ModuleStats.fromJson(result) ?: return

            val whiteList = HolmesGrayUtils.moduleWhiteList
            // The default goes through toInt, so it becomes a whole-number threshold, while a
            // white-listed allowPercent is converted straight to Double.
            val defaultPercent = HolmesGrayUtils.exceptionPercentMinValue.toInt()
            val abnormalModules = ArrayList<Pair<ModuleStats.ModuleInfo, Double>>()
            for (module in statsInfo.modules) {
                // A white-listed module uses its own threshold, others the default one
                val whiteItem = whiteList.firstOrNull { it.whiteModule == module.module }
                // If a module appears more than once in the white list, the first entry wins; an
                // entry whose allowPercent is null falls back to the default.
                val threshold = whiteItem?.allowPercent?.toDouble() ?: defaultPercent.toDouble()
                // Both shares must reach the threshold, inclusive: at threshold 30, a module with
                // 45 and 20 is not flagged, while one with 30 and 30 is flagged.
                if (module.recordCountPct >= threshold && module.stringBytesPct >= threshold) {
                    val abnormalMsg = "checkAbnormalModule exception: module=${module.module}, recordCountPct=" +
                            "${module.recordCountPct}, stringBytesPct=${module.stringBytesPct}, threshold=$threshold"
                    if (HolmesController.instance.debuggable) {
                        Log.w(TAG, abnormalMsg)
                    }
                    TraceHelper.traceError(TAG, abnormalMsg, "holmes")
                    abnormalModules.add(Pair(module, threshold))
                }
            }
            if (abnormalModules.isEmpty()) {
                val noAbnormalMsg = "checkAbnormalModule: no abnormal module found"
                if (HolmesController.instance.debuggable) {
                    Log.i(TAG, noAbnormalMsg)
                }
                TraceHelper.traceInfo(TAG, noAbnormalMsg, "holmes")
                return
            }

            val date = Date()
            val startCalendar = Calendar.getInstance()
            startCalendar.time = date
            startCalendar.set(Calendar.HOUR_OF_DAY, 0)
            startCalendar.set(Calendar.MILLISECOND, 0)
            startCalendar.set(Calendar.SECOND, 0)
            startCalendar.set(Calendar.MINUTE, 0)
            val endCalendar = Calendar.getInstance()
            endCalendar.time = date
            endCalendar.set(Calendar.HOUR_OF_DAY, 0)
            endCalendar.set(Calendar.MILLISECOND, 0)
            endCalendar.set(Calendar.SECOND, 0)
            endCalendar.set(Calendar.MINUTE, 0)
            // Adding a day to midnight rolls over the end of a month, so on the 31st the end
            // becomes midnight on the 1st of the next month.
            endCalendar.add(Calendar.DAY_OF_MONTH, 1)
            val params = HashMap<String, String>()
            params["pushTime"] = "" + System.currentTimeMillis()
            params["uuid"] = UUID.randomUUID().toString()
            params["targetUid"] = "0@"
            params["startTime"] = "" + startCalendar.timeInMillis
            params["endTime"] = "" + endCalendar.timeInMillis
            params["bizType"] = ""
            if (4 != Doraemon.getRunningMode()) {
                TraceHelper.traceError("TraceUtils", "uploadWithoutLogin, uploadMode=-1", "base")
            }
            // No uploader is available here, so this path always fails
            throw NullPointerException()
        }
    }
}
