/*
 * Builds a zip of Holmes logs covering whole calendar days, optionally limited to named modules,
 * for upload. archiveRange widens the requested times to day bounds in the given zone. It pulls a
 * raw archive through HolmesLogPuller or pullModules and hands it, with the optional engine-log
 * root, to QNEngineLogArchive.pack. pack writes a uniquely named zip under filesDir/holmes_upload.
 * Calls are serialized by one lock, and pullModules reuses fixed temp paths inside it. Problems
 * are returned as a Failure with a reason.
 */
package com.obtaren.qwnote.base.holmes

import android.text.TextUtils
import fileutils.DayBounds
import app.file.FileUtils2
import com.alibaba.android.dingtalkbase.AppManager
import com.alibaba.android.dingtalkbase.utils.TraceUtils
import com.alibaba.dingtalk.holmesinterface.HolmesInterface
import com.alibaba.doraemon.Doraemon
import com.alibaba.doraemon.performance.CalendarProxy
import com.alibaba.doraemon.utils.StringUtils
import com.alibaba.doraemon.utils.ZipUtil
import holmes.FlushLatchListener
import holmes.HolmesLogConverter
import holmes.HolmesLogPuller
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

object QNHolmesArchive {

    private val lock = Any()

    @Volatile
    private var engineLogRootProvider: (() -> File?)? = null

    fun setEngineLogRootProvider(provider: (() -> File?)?) {
        engineLogRootProvider = provider
    }

    @JvmStatic
    @JvmOverloads
    fun archive(
        dayMillis: Long,
        timeZone: TimeZone = TimeZone.getDefault(),
        modules: List<String> = emptyList()
    ): QNHolmesArchiveResult {
        // Any moment of a day in timeZone expands to that day's midnight through its last
        // millisecond, so archive covers exactly one day.
        val range = calculateDayRange(dayMillis, timeZone)
        return archiveRange(range.first, range.last, timeZone, modules)
    }

    @JvmStatic
    @JvmOverloads
    fun archiveRange(
        fromMillis: Long,
        toMillis: Long,
        timeZone: TimeZone = TimeZone.getDefault(),
        modules: List<String> = emptyList()
    ): QNHolmesArchiveResult = synchronized(lock) {
        archiveRangeLocked(fromMillis, toMillis, timeZone, modules)
    }

    private fun archiveRangeLocked(
        fromMillis: Long,
        toMillis: Long,
        timeZone: TimeZone,
        modules: List<String>
    ): QNHolmesArchiveResult {
        // Leaves one day of headroom below Long.MAX_VALUE for the day-end calculation
        if (fromMillis <= 0 || toMillis < fromMillis || toMillis > Long.MAX_VALUE - 86_400_000L) {
            return QNHolmesArchiveResult.Failure("Invalid Holmes archive time range")
        }
        // Requires QNHolmes to have finished configuration; the Application also supplies filesDir
        // for the upload directory.
        val application = QNHolmes.applicationOrNull()
            ?: return QNHolmesArchiveResult.Failure("Holmes is not initialized")
        // Widens both ends to whole days. For example, from 10:30 on the 3rd to 08:00 on the 5th
        // becomes midnight of the 3rd through 23:59:59.999 of the 5th in timeZone.
        val range = calculateDayRange(fromMillis, timeZone).first..calculateDayRange(toMillis, timeZone).last

        // Blank names are dropped and duplicates removed; if no names remain, logs of all modules
        // are pulled.
        val selectedModules = modules.filter { it.isNotBlank() }.distinct()
        val source = if (selectedModules.isEmpty()) {
            HolmesLogPuller().pullHolmes(range.first, range.last)
        } else {
            pullModules(range.first, range.last, selectedModules.toTypedArray())
        } ?: return QNHolmesArchiveResult.Failure("Holmes archive is null")

        // The finally block deletes the pulled file on every path, including success, because only
        // target is handed back.
        try {
            if (!source.isFile) {
                return QNHolmesArchiveResult.Failure("Holmes archive does not exist")
            }
        // A non-zip result is treated as the library's explanation. Its trimmed text becomes the
        // failure reason, with a fixed message when it is blank or unreadable.
        if (!source.extension.equals("zip", ignoreCase = true)) {
            val reason = try {
                source.readText().trim().ifBlank { "Holmes returned a non-zip file" }
            } catch (e: IOException) {
                "Holmes returned a non-zip file: ${e.message ?: ""}"
            }
                return QNHolmesArchiveResult.Failure(reason)
            }

            val uploadDir = File(application.filesDir, "holmes_upload")
            if (!uploadDir.isDirectory && !uploadDir.mkdirs()) {
                return QNHolmesArchiveResult.Failure("Unable to create Holmes archive directory")
            }
            // Formats in the same zone used for the range, so the file name shows the archived
            // days.
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US).apply {
                this.timeZone = timeZone
            }
            val dateSuffix = "${dateFormat.format(range.first.millisToDate())}_${dateFormat.format(range.last.millisToDate())}"
            val target = File(
                uploadDir,
                "qwennote_holmes_${dateSuffix}_${UUID.randomUUID()}.zip"
            )
            try {
                QNEngineLogArchive.pack(source, target, engineLogRootProvider?.invoke(), range)
            } catch (e: IOException) {
                // A partly written target is removed so a failed attempt leaves no zip behind.
                target.delete()
                return QNHolmesArchiveResult.Failure(
                    "Unable to package Holmes archive: ${e.message ?: ""}"
                )
            }

            return QNHolmesArchiveResult.Success(target, range.first, range.last)
        } finally {
            source.delete()
        }
    }

    /**
     * Writes a module-filtered archive at a fixed path in filesDir. It returns null when the work
     * directory is empty or any step throws. archiveRangeLocked calls it only with at least one
     * module, so the empty-array branch is not reached from there.
     */
    private fun pullModules(fromMillis: Long, toMillis: Long, moduleNames: Array<String>): File? {
        val puller = HolmesLogPuller()
        if (moduleNames.isEmpty()) {
            return puller.pullHolmes(fromMillis, toMillis)
        }
        // Asks the library to flush buffered logs and waits up to five seconds. On timeout or
        // interruption it carries on with the files as they are.
        val latch = CountDownLatch(1)
        HolmesInterface.interfaceImpl.holmesFlush(FlushLatchListener(latch))
        try {
            latch.await(5, TimeUnit.SECONDS)
        } catch (e: InterruptedException) {
            TraceUtils.trace("Holmes", "", "flushHolmes, exception=" + e.message)
        }

        var result: File? = null
        try {
            val holmesWorkDirectory = HolmesInterface.interfaceImpl.getWorkDirectory()
            if (!TextUtils.isEmpty(holmesWorkDirectory)) {
                // Output goes under the application held by AppManager, not the one stored in
                // QNHolmes.
                val application = AppManager.getInstance().getApplication()
                val destFolder = application.getFilesDir()
                var from = fromMillis
                var to = toMillis
                // Fallback for an unusable range is the current day. archiveRangeLocked's checks
                // keep this branch from being taken for its calls.
                if (from <= 0 || to <= 0 || from > to) {
                    val now = System.currentTimeMillis()
                    val cal = CalendarProxy.getCalendar()
                    cal.timeInMillis = now
                    cal.set(Calendar.MILLISECOND, 0)
                    cal.set(Calendar.SECOND, 0)
                    cal.set(Calendar.MINUTE, 0)
                    cal.set(Calendar.HOUR_OF_DAY, 0)
                    from = cal.timeInMillis
                    to = DayBounds.endOfDay(now)
                }
                // fromZero and the end of the to-day are the dates that select which
                // work-directory files are copied.
                val cal = CalendarProxy.getCalendar()
                cal.timeInMillis = from
                cal.set(Calendar.MILLISECOND, 0)
                cal.set(Calendar.SECOND, 0)
                cal.set(Calendar.MINUTE, 0)
                cal.set(Calendar.HOUR_OF_DAY, 0)
                val fromZero = cal.timeInMillis
                val fromDate = fromZero.millisToDate()
                val toDate = DayBounds.endOfDay(to).millisToDate()

                TraceUtils.trace("Holmes", "",
                    "gzipHolmesModule, from=$from, to=$to, workDir=$holmesWorkDirectory")

                val toFile = File(destFolder, "temp_holmes.zip")
                result = toFile
                // When checkRecentTempFile returns a file, that file is used as is, with no copy,
                // conversion or zipping.
                val recent = HolmesLogPuller.checkRecentTempFile(toFile)
                if (recent != null) {
                    result = recent
                } else {
                    // The temp folder is cleared first so files from an earlier run are not zipped
                    // with this range.
                    val tmpFolder = File(destFolder, "temp_holmes")
                    if (tmpFolder.exists()) {
                        val absolutePath = tmpFolder.absolutePath
                        if (!StringUtils.isBlank(absolutePath)) {
                            FileUtils2.deleteFile(File(absolutePath))
                        }
                    }

                    TraceUtils.trace("Holmes", "",
                        "gzipHolmesModule, copy to temp folder, start")
                    FileUtils2.copyFilesByDate(fromDate, toDate, holmesWorkDirectory, tmpFolder.absolutePath)

                    TraceUtils.trace("Holmes", "",
                        "gzipHolmesModule, copy to temp folder finish, convert holmes to txt start")
                    // Conversion keeps only the listed modules. Its success flag is only traced
                    // and does not change the result.
                    val convertSucceed = HolmesLogConverter.convertFolder(from, to,
                        tmpFolder.absolutePath, *moduleNames)

                    TraceUtils.trace("Holmes", "",
                        "gzipHolmesModule, convert holmes to txt finish")
                    ZipUtil.zipBuffer(toFile.absolutePath, tmpFolder)

                    TraceUtils.trace("Holmes", "",
                        "gzipHolmesModule, generated temp_holmes.zip")
                    val tmpFolderPath = tmpFolder.absolutePath
                    if (!StringUtils.isBlank(tmpFolderPath)) {
                        FileUtils2.deleteFile(File(tmpFolderPath))
                    }

                    TraceUtils.trace("Holmes", "",
                        "gzipHolmesModule finish, result = $convertSucceed")
                    // checkUploadSize may return a replacement zip; when it returns null the
                    // freshly written temp_holmes.zip is kept.
                    result = HolmesLogPuller.checkUploadSize(toFile) ?: result
                }
            }
        } catch (e: Exception) {
            // Any exception yields null, which archiveRangeLocked reports as a null archive.
            if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                e.printStackTrace()
            } else {
                TraceUtils.trace("Holmes", "", "[HolmesPullHandler] $e")
            }
            result = null
        }
        return result
    }

    // Bounds of the calendar day in [timeZone] that contains [dayMillis], both inclusive
    internal fun calculateDayRange(dayMillis: Long, timeZone: TimeZone): LongRange {
        val calendar = Calendar.getInstance(timeZone).apply {
            timeInMillis = dayMillis
            set(Calendar.HOUR_OF_DAY, 0)
            set(Calendar.MINUTE, 0)
            set(Calendar.SECOND, 0)
            set(Calendar.MILLISECOND, 0)
        }
        val start = calendar.timeInMillis
        // Adding a calendar day instead of a fixed millisecond count keeps 23- or 25-hour days
        // right. In UTC, dayMillis 90,000,000 gives 86,400,000..172,799,999.
        calendar.add(Calendar.DAY_OF_MONTH, 1)
        return start..(calendar.timeInMillis - 1)
    }

    private fun Long.millisToDate() = Date(this)
}
