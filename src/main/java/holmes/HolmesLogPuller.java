/*
 * Builds a date-bounded archive of the Holmes work directory for upload, or returns a small text
 * file explaining why it could not. pullHolmes first asks Holmes to flush, then fixes the day
 * range and checks for a recent leftover archive. It then archives the matching files and checks
 * the archive size. Every failure path goes through writeTipFile, so callers always get back
 * either the archive or a tip file. The archive and tip files share the app files directory, and
 * checkRecentTempFile uses the archive's modification time to spot overlapping pulls.
 */
package holmes;

import android.text.TextUtils;
import android.util.Log;

import com.alibaba.android.dingtalkbase.AppManager;
import com.alibaba.android.dingtalkbase.tools.AndTools;
import com.alibaba.android.dingtalkbase.utils.TraceUtils;
import com.alibaba.dingtalk.holmes.HolmesImpl;
import com.alibaba.dingtalk.holmesinterface.HolmesInterface;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.performance.CalendarProxy;
import com.alibaba.doraemon.utils.StringUtils;

import app.config2.ConfigGuard;
import fileutils.DayBounds;
import app.file.FileUtils2;
import parser.IdParser;
import reset.ResetBase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okio.BufferedSink;
import okio.Okio;
import okio.Sink;

public final class HolmesLogPuller extends ResetBase {
    /**
     * Shared across calls so that each tip file in this process gets a distinct numbered name.
     */
    public static final AtomicInteger tipCounter = new AtomicInteger(0);

    /**
     * The size check sits in the catch block, which always runs because the try block ends with
     * throw null. A null result means the archive may be uploaded.
     */
    public static File checkUploadSize(File tempZip) {
        long maxSize;
        try {
            ConfigGuard.guardConfig();
            throw null;
        } catch (Throwable th) {
            String maxSizeConfig = DoraemonSwitch.getAbKeyString("general", "holmes_upload_max_file_size_android", "200");
            try {
                // The config value is in megabytes, so the default 200 gives 200 × 1048576 =
                // 209715200 bytes. The long literal keeps the product from overflowing int. A
                // value that is not a number falls back to 200.
                maxSize = Integer.parseInt(maxSizeConfig) * 1048576L;
            } catch (NumberFormatException e) {
                maxSize = Integer.parseInt("200") * 1048576L;
            }
            long tarSize = tempZip.length();
            TraceUtils.trace("Holmes", "", "uploadFileSize, size = " + tarSize);
            // The archive is rejected only when it is over the limit and the device is not on
            // Wi-Fi. On Wi-Fi an archive of any size passes.
            if (tarSize > maxSize && !AndTools.isWifi(AppManager.getInstance().getApplication())) {
                FileUtils2.deleteFile(tempZip);
                return writeTipFile("当前上传Holmes日志超过200M，且非WiFi状态。 Size:" + tarSize + " byte。\n解决方案： 1. 尝试减少拉取天数；2. 找张三针对该用户调高阈值；3. 通过火眼拉取（仅拉取指定模块的日志）");
            }
        }
        return null;
    }

    /**
     * A leftover archive counts as an upload still in progress only if it was written after this
     * process started and less than 30 minutes (1800000 ms) ago. For example, a file written
     * 600000 ms ago in the current process yields a tip. Any other leftover is deleted so a fresh
     * archive can be built, and then null is returned.
     */
    public static File checkRecentTempFile(File tempZip) {
        if (tempZip.exists()) {
            boolean currentProcFile = tempZip.lastModified() > HolmesImpl.getProcessStartTime();
            // Math.abs keeps the age positive even if the clock moved back after the file was
            // written.
            long lastTaskUploadTime = Math.abs(System.currentTimeMillis() - tempZip.lastModified());
            String tips = "";
            if (!currentProcFile || lastTaskUploadTime >= 1800000) {
                TraceUtils.trace("Holmes", "", "tempHolmes file exist, not frequent, currentProcFile = " + currentProcFile + ", lastTaskUploadTime = " + lastTaskUploadTime);
            } else {
                tips = "过于频繁拉取用户日志。前一次上传任务进行中，已执行:" + lastTaskUploadTime + " 毫秒, Size:" + ((tempZip.length() / 1024) / 1024) + "M";
                TraceUtils.trace("Holmes", "", tips);
            }
            if (!TextUtils.isEmpty(tips)) {
                return writeTipFile(tips);
            }
            String existTempPath = tempZip.getAbsolutePath();
            if (!StringUtils.isBlank(existTempPath)) {
                FileUtils2.deleteFile(new File(existTempPath));
            }
        }
        return null;
    }

    /**
     * The file object is returned even when writing failed or the file could not be created, so
     * callers always get a path.
     */
    public static File writeTipFile(String tips) {
        File outputFile = new File(AppManager.getInstance().getApplication().getFilesDir(), "holmesUploadTips" + tipCounter.incrementAndGet() + ".txt");
        String outputPath = outputFile.getAbsolutePath();
        String text = "日志拉取异常提示：\n" + tips;
        if (!TextUtils.isEmpty(text)) {
            BufferedSink sink = null;
            Sink ioSink = null;
            try {
                FileUtils2.createParentDirs(outputPath);
                File outputFileIo = new File(outputPath);
                // If the file neither exists nor can be created, nothing is written and the empty
                // path is still returned.
                if (outputFileIo.exists() || outputFileIo.createNewFile()) {
                    ioSink = Okio.sink(outputFileIo);
                    sink = Okio.buffer(ioSink);
                    sink.writeString(text, Charset.forName("UTF-8"));
                    sink.flush();
                }
            } catch (IOException e) {
                DoraemonLog.outLogError("fastWriteFile IOException occurred. ", Log.getStackTraceString(e));
            } finally {
                FileUtils2.closeQuietly(sink);
                FileUtils2.closeQuietly(ioSink);
            }
        }
        return outputFile;
    }

    /**
     * The flush must finish before archiving so that buffered log entries reach disk. The wait is
     * capped at 5 seconds, and the method goes ahead whether or not the latch reached zero.
     */
    public final File pullHolmes(long startTime, long endTime) {
        File tempZip = null;
        CountDownLatch flushLatch = new CountDownLatch(1);
        HolmesInterface.getInterfaceImpl().holmesFlush(new FlushLatchListener(flushLatch));
        try {
            flushLatch.await(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            TraceUtils.trace("Holmes", "", "flushHolmes, exception=" + e.getMessage());
        }
        // The times go into the map as strings, so the instanceof checks below always pass and
        // from and to are always set.
        HashMap<String, Object> params = new HashMap<>();
        params.put("startTime", String.valueOf(startTime));
        params.put("endTime", String.valueOf(endTime));
        File tipFile = null;
        try {
            String workDir = HolmesInterface.getInterfaceImpl().getWorkDirectory();
            if (TextUtils.isEmpty(workDir)) {
                tipFile = writeTipFile("找不到Holmes所在文件夹");
            } else {
                File cacheDir = AppManager.getInstance().getApplication().getFilesDir();
                Date from = null;
                Date to = null;
                if (params.get("startTime") instanceof String) {
                    if (params.get("endTime") instanceof String) {
                        long fromMillis = IdParser.parseTime((String) params.get("startTime"));
                        long toMillis = IdParser.parseTime((String) params.get("endTime"));
                        // A non-positive or reversed range falls back to the current day. For
                        // example, startTime 0 makes both bounds now, which gives today's midnight
                        // through today's end of day.
                        if (fromMillis <= 0 || toMillis <= 0 || fromMillis > toMillis) {
                            fromMillis = System.currentTimeMillis();
                            toMillis = fromMillis;
                        }
                        Calendar calendarFrom = CalendarProxy.getCalendar();
                        calendarFrom.setTimeInMillis(fromMillis);
                        // Zeroing these fields moves the start to local midnight of its day.
                        calendarFrom.set(Calendar.MILLISECOND, 0);
                        calendarFrom.set(Calendar.SECOND, 0);
                        calendarFrom.set(Calendar.MINUTE, 0);
                        calendarFrom.set(Calendar.HOUR_OF_DAY, 0);
                        from = new Date(calendarFrom.getTimeInMillis());
                        to = new Date(DayBounds.endOfDay(toMillis));
                    }
                }
                TraceUtils.trace("Holmes", "", "gzipHolmesFile, from=" + from + ", to=" + to + ", workDir=" + workDir);
                tempZip = new File(cacheDir, "temp_holmes.zip");
                // The early return stops a second pull from overwriting an archive that may still
                // be uploading.
                File inProgressTip = checkRecentTempFile(tempZip);
                if (inProgressTip != null) {
                    return inProgressTip;
                }
                String tarError = FileUtils2.tarFolderByDate(from, to, workDir, tempZip.getAbsolutePath());
                TraceUtils.trace("Holmes", "", "tarHolmesFile finish, result = " + tarError);
                // A non-empty result from tarFolderByDate is an error message. The partial archive
                // is removed before the message goes into a tip file.
                if (!TextUtils.isEmpty(tarError)) {
                    FileUtils2.deleteFile(tempZip);
                    tipFile = writeTipFile(tarError);
                } else {
                    tipFile = checkUploadSize(tempZip);
                    if (tipFile == null) {
                        return tempZip;
                    }
                }
            }
        } catch (Exception e) {
            String stack = Log.getStackTraceString(e);
            if (Doraemon.getRunningMode() == Doraemon.MODE_DEBUG) {
                e.printStackTrace();
            } else {
                TraceUtils.trace("Holmes", "", "[HolmesPullHandler] " + stack);
            }
            if (tempZip != null) {
                FileUtils2.deleteFile(tempZip);
            }
            tipFile = writeTipFile("[HolmesPullHandler] " + stack);
        }
        return tipFile;
    }
}
