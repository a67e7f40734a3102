/*
 * Writes this library's log lines to logcat and to a file logger, and a numeric level decides
 * which lines reach the file. Every log method follows one path: it may echo to logcat under the
 * tag lwp, checks the mapped level, builds a line with formatLine and hands it to writeLine. Until
 * initSdkLogger creates sdkLogger, writeLine queues lines in pendingLogs; initSdkLogger then
 * drains the queue into the file. initQuicLogger sets up a second logger with hourly .elog file
 * names under the same lock, and both init methods overwrite the shared level.
 */
package app.logging;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.deviceinfo.DeviceInfo;
import app.deviceinfo.StringUtils2;
import app.lwp.support.LogStorage;

import com.alibaba.doraemon.log.FileLogger;

import app.lifecycle.Lifecycle;

import util.IndexShuffler;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentLinkedQueue;

public final class LwpLog {
    /**
     * Raw level; every filter passes it through IndexShuffler.ordinal and compares the result. A
     * mapped value of 1 or less lets info, warn and error through, 2 keeps warn and error, 3 keeps
     * only error, and anything above 3 writes nothing to the file. Each init method replaces it.
     */
    public static int level = 1;
    /**
     * Platform line ending, placed after every message and between a message and its stack trace.
     */
    public static final String lineSeparator = System.getProperty("line.separator");
    public static FileLogger sdkLogger;
    public static FileLogger quicLogger;
    /**
     * Each flag is set to true inside the class lock by its init method, and nothing in this class
     * sets it back to false.
     */
    public static boolean sdkInitialized = false;
    public static boolean quicInitialized = false;
    // lines logged before the sdk file logger exists
    public static final ConcurrentLinkedQueue<String> pendingLogs = new ConcurrentLinkedQueue<>();

    /**
     * Logcat gets the bare message, while the file line carries the tag joined by
     * StringUtils2.concatenate; a mapped level above 3 stops the file write.
     */
    public static void logError(Lifecycle.LogTag tag, String message) {
        if (LogEnabled.isDebugLoggable()) {
            Log.e("lwp", message);
        }
        if (IndexShuffler.ordinal(level) > 3) return;
        String line = formatLine(4, StringUtils2.concatenate(tag, message), null);
        writeLine(line);
    }

    /**
     * The tag is joined before either output, so logcat and the file see the same text; priority 2
     * makes formatLine leave out the level name.
     */
    public static void logInfo(Lifecycle.LogTag tag, String message) {
        String logContent = StringUtils2.concatenate(tag, message);
        if (LogEnabled.isDebugLoggable()) {
            Log.i("lwp", logContent);
        }
        if (IndexShuffler.ordinal(level) > 1) return;
        String line = formatLine(2, logContent, null);
        writeLine(line);
    }

    public static void logWarn(String message) {
        if (LogEnabled.isDebugLoggable()) {
            Log.w("lwp", message);
        }
        if (IndexShuffler.ordinal(level) > 2) return;
        String line = formatLine(3, message, null);
        writeLine(line);
    }

    public static void logWarnWithTag(Lifecycle.LogTag tag, String message) {
        String logContent = StringUtils2.concatenate(tag, message);
        if (LogEnabled.isDebugLoggable()) {
            Log.w("lwp", logContent);
        }
        if (IndexShuffler.ordinal(level) > 2) return;
        String line = formatLine(3, logContent, null);
        writeLine(line);
    }

    /**
     * Logcat receives the untagged message with the throwable, which prints its trace there;
     * formatLine also appends the throwable's message and stack trace to the file line.
     */
    public static void logErrorWithThrowable(Lifecycle.LogTag tag, String message, Throwable cause) {
        if (LogEnabled.isDebugLoggable()) {
            Log.e("lwp", message, cause);
        }
        if (IndexShuffler.ordinal(level) > 3) return;
        String line = formatLine(4, StringUtils2.concatenate(tag, message), cause);
        writeLine(line);
    }

    public static void logInfoWithThrowable(String message, Throwable cause) {
        if (LogEnabled.isDebugLoggable()) {
            Log.i("lwp", message, cause);
        }
        if (IndexShuffler.ordinal(level) > 1) return;
        writeLine(formatLine(2, message, cause));
    }

    public static void logThrowable(String message, Throwable cause) {
        logErrorWithThrowable(message, cause);
    }

    public static void logEvent(Object message) {
        logInfo(String.valueOf(message));
    }

    public static void log(Lifecycle.LogTag tag, String message, Throwable cause) {
        logErrorWithThrowable(tag, message, cause);
    }

    public static void log(Lifecycle.LogTag tag, String format, Object... args) {
        logInfoFormatted(tag, format, args);
    }

    public static void logFormatted(Lifecycle.LogTag tag, String format, Object... args) {
        logInfoFormatted(tag, format, args);
    }

    public static void logFormatted(String format, Object... args) {
        logInfoFormatted(format, args);
    }

    public static void logInfo(String message) {
        if (LogEnabled.isDebugLoggable()) {
            Log.i("lwp", message);
        }
        if (IndexShuffler.ordinal(level) > 1) return;
        String line = formatLine(2, message, null);
        writeLine(line);
    }

    public static void logError(String message) {
        if (LogEnabled.isDebugLoggable()) {
            Log.e("lwp", message);
        }
        if (IndexShuffler.ordinal(level) > 3) return;
        String line = formatLine(4, message, null);
        writeLine(line);
    }

    public static void logErrorWithThrowable(String message, Throwable cause) {
        if (LogEnabled.isDebugLoggable()) {
            Log.e("lwp", message, cause);
        }
        if (IndexShuffler.ordinal(level) > 3) return;
        String line = formatLine(4, message, cause);
        writeLine(line);
    }

    /**
     * String.format is skipped unless the logcat echo is on or the mapped level lets the line reach
     * the file. A format string that does not match args throws IllegalFormatException back to the
     * caller.
     */
    public static void logInfoFormatted(Lifecycle.LogTag tag, String format, Object... args) {
        String logContent = null;
        if (LogEnabled.isDebugLoggable() || IndexShuffler.ordinal(level) <= 1) {
            logContent = StringUtils2.concatenate(tag, String.format(format, args));
        }
        if (LogEnabled.isDebugLoggable()) {
            Log.i("lwp", logContent);
        }
        if (IndexShuffler.ordinal(level) > 1) return;
        String line = formatLine(2, logContent, null);
        writeLine(line);
    }

    public static void logInfoFormatted(String format, Object... args) {
        String logContent = null;
        if (LogEnabled.isDebugLoggable() || IndexShuffler.ordinal(level) <= 1) {
            logContent = String.format(format, args);
        }
        if (LogEnabled.isDebugLoggable()) {
            Log.i("lwp", logContent);
        }
        if (IndexShuffler.ordinal(level) > 1) return;
        String line = formatLine(2, logContent, null);
        writeLine(line);
    }

    public static void logWarnFormatted(Lifecycle.LogTag tag, String format, Object... args) {
        String logContent = null;
        if (LogEnabled.isDebugLoggable() || IndexShuffler.ordinal(level) <= 2) {
            logContent = StringUtils2.concatenate(tag, String.format(format, args));
        }
        if (LogEnabled.isDebugLoggable()) {
            Log.w("lwp", logContent);
        }
        if (IndexShuffler.ordinal(level) > 2) return;
        String line = formatLine(3, logContent, null);
        writeLine(line);
    }

    public static void logWarnFormatted(String format, Object... args) {
        String logContent = null;
        if (LogEnabled.isDebugLoggable() || IndexShuffler.ordinal(level) <= 2) {
            logContent = String.format(format, args);
        }
        if (LogEnabled.isDebugLoggable()) {
            Log.w("lwp", logContent);
        }
        if (IndexShuffler.ordinal(level) > 2) return;
        String line = formatLine(3, logContent, null);
        writeLine(line);
    }

    /**
     * Builds the thread name, then a level name for any priority other than 2, then the message. A
     * throwable adds its message, or its class name when the message is null, followed by a line
     * break and its stack trace, and every line ends with lineSeparator.
     */
    public static String formatLine(int priority, String message, Throwable cause) {
        StringBuilder sb = new StringBuilder();
        try {
            sb.append(Thread.currentThread().getName()).append(" ");
            // The info and debug paths pass 2, so their lines carry no level name.
            if (priority != 2) {
                sb.append(LogLevelParser.toName(priority)).append(" ");
            }
            sb.append(message);
            if (cause != null) {
                sb.append(" ");
                sb.append(cause.getMessage() == null ? cause.getClass().getName() : cause.getMessage());
            }
            if (cause != null) {
                sb.append(lineSeparator);
                PrintWriter printWriter = null;
                // A failure while printing the trace is swallowed so the line still returns with
                // what was built; the finally block closes the PrintWriter either way.
                try {
                    StringWriter stringWriter = new StringWriter();
                    printWriter = new PrintWriter(stringWriter);
                    cause.printStackTrace(printWriter);
                    sb.append(stringWriter.toString());
                } catch (Throwable err) {
                } finally {
                    if (printWriter != null) {
                        try {
                            printWriter.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
            sb.append(lineSeparator);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * With no file logger yet, the line waits in pendingLogs; once sdkLogger is set, lines go
     * straight to it. A FLClosedException is printed and that line is dropped, not queued.
     */
    public static void writeLine(String line) {
        if (sdkLogger != null) {
            try {
                sdkLogger.log(line);
            } catch (FileLogger.FLClosedException e) {
                e.printStackTrace();
            }
        } else if (pendingLogs != null) {
            pendingLogs.add(line);
        }
    }

    /**
     * The first check skips the lock once setup is done; the second check, under the class lock,
     * stops two racing callers from both creating a logger. sdkLogger is assigned before the
     * replay loop so that writeLine sends queued lines to the file instead of queuing them again.
     */
    public static void initSdkLogger(Context context, LogStorage storage, int logLevel) {
        if (sdkInitialized) {
            return;
        }
        synchronized (LwpLog.class) {
            if (sdkInitialized) {
                return;
            }
            sdkInitialized = true;
            level = logLevel;
            sdkLogger = new FileLogger(storage, "lwp_sdk", context);
            // SD-card retention comes from the lwp.log.sdcard.cache.days meta-data: a missing
            // value gives -1, an unparsable one gives 0, and anything outside 1..10 becomes 10.
            // Example: 7 stays 7, and 15 or abc becomes 10.
            int cachedDays = -1;
            if (!StringUtils2.isEmpty("lwp.log.sdcard.cache.days")) {
                String daysStr = DeviceInfo.getMetaDataString(context, "lwp.log.sdcard.cache.days");
                if (!StringUtils2.isEmpty(daysStr)) {
                    cachedDays = 0;
                    if (!TextUtils.isEmpty(daysStr)) {
                        try {
                            cachedDays = Integer.parseInt(daysStr);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            sdkLogger.setCachedNumInSDDir(cachedDays <= 0 || cachedDays > 10 ? 10 : cachedDays);
            // Reset before reading the app-dir setting so the SD value cannot carry over; here the
            // range is 1..5 with 5 as the fallback, so 3 stays 3 and 8 becomes 5.
            cachedDays = -1;
            if (!StringUtils2.isEmpty("lwp.log.app.cache.days")) {
                String daysStr = DeviceInfo.getMetaDataString(context, "lwp.log.app.cache.days");
                if (!StringUtils2.isEmpty(daysStr)) {
                    cachedDays = 0;
                    if (!TextUtils.isEmpty(daysStr)) {
                        try {
                            cachedDays = Integer.parseInt(daysStr);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            sdkLogger.setCachedNumInAppDir(cachedDays <= 0 || cachedDays > 5 ? 5 : cachedDays);
            // lwp.log.size.bytes is read as a long; missing, unparsable and negative values all
            // end as 0, while 1048576 passes through unchanged.
            long maxSize = 0;
            String sizeStr = DeviceInfo.getMetaDataString(context, "lwp.log.size.bytes");
            if (!StringUtils2.isEmpty(sizeStr)) {
                maxSize = 0;
                if (!TextUtils.isEmpty(sizeStr)) {
                    try {
                        maxSize = Long.parseLong(sizeStr);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            sdkLogger.setMaxTotalFileSize(maxSize >= 0 ? maxSize : 0);
            // Lines are taken from the queue one by one, so lines added by other threads during
            // the loop are written as well. A failure on one write is ignored so
            // the rest are still written.
            ConcurrentLinkedQueue<String> queue = pendingLogs;
            if (queue != null) {
                String pendingLine;
                while ((pendingLine = queue.poll()) != null) {
                    try {
                        writeLine(pendingLine);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    /**
     * Uses the same guard and the same retention and size limits as initSdkLogger, but names files
     * with ElogFileNamer; queued pendingLogs are left for initSdkLogger to replay. Both methods
     * lock LwpLog.class, so their bodies never run at the same time.
     */
    public static void initQuicLogger(Context context, LogStorage storage, int logLevel) {
        if (quicInitialized) {
            return;
        }
        synchronized (LwpLog.class) {
            if (quicInitialized) {
                return;
            }
            quicInitialized = true;
            level = logLevel;
            quicLogger = new FileLogger(storage, "lwp_quic", context);
            quicLogger.setLogFileNamer(new ElogFileNamer());
            int cachedDays = -1;
            if (!StringUtils2.isEmpty("lwp.log.sdcard.cache.days")) {
                String daysStr = DeviceInfo.getMetaDataString(context, "lwp.log.sdcard.cache.days");
                if (!StringUtils2.isEmpty(daysStr)) {
                    cachedDays = 0;
                    if (!TextUtils.isEmpty(daysStr)) {
                        try {
                            cachedDays = Integer.parseInt(daysStr);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            quicLogger.setCachedNumInSDDir(cachedDays <= 0 || cachedDays > 10 ? 10 : cachedDays);
            cachedDays = -1;
            if (!StringUtils2.isEmpty("lwp.log.app.cache.days")) {
                String daysStr = DeviceInfo.getMetaDataString(context, "lwp.log.app.cache.days");
                if (!StringUtils2.isEmpty(daysStr)) {
                    cachedDays = 0;
                    if (!TextUtils.isEmpty(daysStr)) {
                        try {
                            cachedDays = Integer.parseInt(daysStr);
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }
            }
            quicLogger.setCachedNumInAppDir(cachedDays <= 0 || cachedDays > 5 ? 5 : cachedDays);
            long maxSize = 0;
            String sizeStr = DeviceInfo.getMetaDataString(context, "lwp.log.size.bytes");
            if (!StringUtils2.isEmpty(sizeStr)) {
                maxSize = 0;
                if (!TextUtils.isEmpty(sizeStr)) {
                    try {
                        maxSize = Long.parseLong(sizeStr);
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            quicLogger.setMaxTotalFileSize(maxSize >= 0 ? maxSize : 0);
        }
    }

    /**
     * Names a file by its hour stamp plus .elog. The stamp holds no dot, so parseDateFromName,
     * which cuts at the first dot, reads it back; a null date gives an empty name.
     */
    public static final class ElogFileNamer extends DateFileNamer {
        @Override
        public final String getNameFromDate(Date date) {
            if (date == null) {
                return "";
            }
            return dateFormat.format(date) + ".elog";
        }
    }

    /**
     * One hourly yyyy-MM-dd-HH format serves both naming and parsing, so a subclass's file names
     * can be matched against a date range.
     */
    public abstract static class DateFileNamer implements FileLogger.LogFileNameFromDate {
        public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH");

        @Override
        public final boolean containsFile(Date start, Date end, String filename) {
            Date fileDate = parseDateFromName(filename);
            // Both bounds are inclusive, so a file stamped exactly at start or end counts; a name
            // that fails to parse never matches.
            return fileDate != null && !fileDate.before(start) && !fileDate.after(end);
        }

        @Override
        public final Date parseDateFromName(String filename) {
            if (filename == null) {
                return null;
            }
            try {
                // Only the text before the first dot is parsed, so any extension is ignored; a
                // name with no dot is parsed whole.
                int dotIndex = filename.indexOf(".");
                String dateStr = dotIndex != -1 ? filename.substring(0, dotIndex) : filename;
                return dateFormat.parse(dateStr);
            } catch (Exception e) {
                Log.e("lwp", "parse time error");
                return null;
            }
        }
    }

    public static final class LogEnabled {
        /**
         * True only when the lwp tag's logcat level is set to VERBOSE, for example through the
         * log.tag.lwp system property. It gates every logcat echo and some of the formatting work.
         */
        public static boolean isDebugLoggable() {
            return Log.isLoggable("lwp", Log.VERBOSE);
        }
    }

    /**
     * Unlike the other methods, this one never echoes to logcat; it writes at priority 2 with the
     * info threshold, so debug lines look like info lines in the file.
     */
    public static void logDebug(String message) {
        if (IndexShuffler.ordinal(level) > 1) return;
        String line = formatLine(2, message, null);
        writeLine(line);
    }
}
