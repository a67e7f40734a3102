/*
 * Handles text commands arriving through TopicRouter and always answers through the given
 * callback. "upload", optionally followed by an hour in yyyy-MM-dd_HH form, schedules an
 * UploadLogTask on a new HandlerExecutor; "setLevel <name>" changes the log level; any other
 * command just gets a "done" reply. UploadLogTask settles the target hour, then looks for three
 * log files for that hour, the push log, the SDK logger's own file and the QUIC log, starts an
 * upload through LogFileUploader for each one that exists, and replies with the names it found.
 * Any exception inside dispatch is turned into an error reply and logged.
 */
package app.logging;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import app.deviceinfo.StringUtils2;
import app.lwp.support.PlatformConstants;
import app.scheduler.HandlerExecutor;
import app.scheduler.TaskExecutor;
import app.scheduler.TaskRunner;
import callback.ResultCallback;
import push.TopicRouter;

public final class LogCommandHandler implements TopicRouter.TopicHandler {
    /**
     * Parses the second word of an upload command at hour precision; this one instance is shared
     * by every dispatch call on this handler.
     */
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_HH", Locale.getDefault());

    @Override
    public void dispatch(String commandText, ResultCallback<String> callback) {
        try {
            // An empty body gets an explanatory reply and nothing else runs.
            if (StringUtils2.isEmpty(commandText)) {
                callback.apply("required body command");
                return;
            }
            // Any text starting with "upload" takes this branch. The text is split on single
            // spaces: "upload" alone gives a null date, meaning the previous hour, while "upload
            // <hour>" parses the second word and ignores any further words. A bad hour throws a
            // ParseException, which the catch below turns into "log command error ..." as the
            // reply.
            if (commandText.startsWith("upload")) {
                String[] chunks = commandText.split(" ");
                HandlerExecutor logExecutor = new HandlerExecutor("upload_log");
                if (chunks.length == 1) {
                    UploadLogTask task = new UploadLogTask(null, callback);
                    TaskRunner logTask = new TaskRunner(logExecutor, task);
                    // Posts with a delay only when the task carries a positive delayMillis; the
                    // constructor does not set it, so otherwise the task is posted to run
                    // immediately.
                    if (task.delayMillis > 0L) {
                        logExecutor.executeDelayed(logTask, task.delayMillis);
                    } else {
                        logExecutor.execute(logTask);
                    }
                } else {
                    Date date = dateFormat.parse(chunks[1]);
                    UploadLogTask task = new UploadLogTask(date, callback);
                    TaskRunner logTask = new TaskRunner(logExecutor, task);
                    if (task.delayMillis > 0L) {
                        logExecutor.executeDelayed(logTask, task.delayMillis);
                    } else {
                        logExecutor.execute(logTask);
                    }
                }
                // No reply is sent here; the task's callback receives the list of uploaded file
                // names when it runs.
                return;
            }
            // None of the four named commands starts with "setLevel ", so only setLevel commands
            // reach the assignment; the other named commands simply get the reply below.
            if (!"openUploadLog".equals(commandText) && !"closeUploadLog".equals(commandText) &&
                    !"openErrorStack".equals(commandText) && !"closeErrorStack".equals(commandText) &&
                    commandText.startsWith("setLevel ")) {
                // The text after "setLevel " goes to LogLevelParser.parse, and the result is stored in
                // both LwpLog.level and PlatformConstants.version.
                LwpLog.level = PlatformConstants.version = LogLevelParser.parse(commandText.replace("setLevel ", ""));
            }
            // Every non-upload command, including unknown ones, is answered with "<command>
            // execute done".
            callback.apply(commandText + " execute done");
        } catch (Throwable e) {
            callback.apply("log command error " + e.getMessage());
            LwpLog.logErrorWithThrowable("[Log] command error", e);
        }
    }

    public final class UploadLogTask extends TaskExecutor.Task {
        public Date date;
        public final ResultCallback<String> callback;

        @Override
        public void run() {
            String logFilePath;
            String holmesLogFilePath = null;
            // With no date, the hour is moved back by one; at hour 0 this sets -1, which a lenient
            // Calendar rolls back to hour 23 of the previous day.
            Calendar date = Calendar.getInstance();
            if (this.date == null) {
                //默认上传上一小时日志
                date.set(Calendar.HOUR_OF_DAY, date.get(Calendar.HOUR_OF_DAY) - 1);
                // The resolved date is stored back so that all three file lookups below use the
                // same hour.
                this.date = date.getTime();
            } else {
                date = Calendar.getInstance();
                date.setTime(this.date);
            }
            // 需要拼装的文件名
            StringBuilder builder = new StringBuilder("upload files:");
            Date mlogDate = this.date;
            // Push log path: the SDK root dir followed directly by "lwp_push", with no separator
            // added, then "<yyyy-MM-dd-HH>.plog" inside it.
            if (LwpLog.sdkLogger != null) {
                String parent = LwpLog.sdkLogger.getRootDir() + "lwp_push";
                SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd-HH");
                logFilePath = new File(parent, mlogDate == null ? "" : hourFormat.format(mlogDate) + ".plog").getAbsolutePath();
            } else {
                logFilePath = null;
            }
            if (logFilePath != null) {
                File logFile = new File(logFilePath);
                Log.d("LogExecutor", "upload file name:" + logFile.getAbsolutePath());
                // Files that do not exist are skipped; only the names of existing files are
                // uploaded and added to the reply.
                if (logFile.exists()) {
                    builder.append(logFile.getName()).append(";");
                    LogFileUploader.uploadLogFile(logFile);
                }
            }
            String slsLog = LwpLog.sdkLogger != null ? LwpLog.sdkLogger.getLogFile(this.date) : null;
            if (slsLog != null) {
                File logFile = new File(slsLog);
                Log.d("LogExecutor", "upload file name:" + logFile.getAbsolutePath());
                if (logFile.exists()) {
                    builder.append(logFile.getName()).append(";");
                    LogFileUploader.uploadLogFile(logFile);
                }
            }
            Date holmesDate = this.date;
            // The QUIC logger's own path is preferred; when it is null or empty and an SDK logger
            // exists, the fallback is "<root>lwp_quic/<yyyy-MM-dd-HH>.elog".
            if (LwpLog.quicLogger != null) {
                holmesLogFilePath = LwpLog.quicLogger.getLogFile(holmesDate);
            }
            if (TextUtils.isEmpty(holmesLogFilePath) && LwpLog.sdkLogger != null) {
                String parent = LwpLog.sdkLogger.getRootDir() + "lwp_quic";
                SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd-HH");
                holmesLogFilePath = new File(parent, holmesDate != null ? hourFormat.format(holmesDate) + ".elog" : "").getAbsolutePath();
            }
            if (holmesLogFilePath != null) {
                File holmesFile = new File(holmesLogFilePath);
                Log.d("LogExecutor", "upload file name:" + holmesFile.getAbsolutePath());
                if (holmesFile.exists()) {
                    builder.append(holmesFile.getName()).append(";");
                    LogFileUploader.uploadLogFile(holmesFile);
                }
            }
            // The reply is "upload files:" followed by "name;" for each file handed to the
            // uploader, or the bare prefix when none existed; it is sent once uploads are
            // submitted, and their outcome arrives through LogUploadCallback.
            if (this.callback != null) {
                this.callback.apply(builder.toString());
            }
        }

        public UploadLogTask(Date date, ResultCallback<String> callback) {
            super("upload-log");
            this.date = date;
            this.callback = callback;
        }
    }
}
