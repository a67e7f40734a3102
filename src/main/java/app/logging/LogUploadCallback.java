/*
 * Receives the outcome of one log file upload started by LogFileUploader. On failure it logs and
 * forwards the error. On success it reports the file name and its server key to
 * "/r/LwpLog/fileInfo", with LogFileInfoCallback logging the server's answer, then logs the
 * success. The only constructor leaves nextCallback null, so forwarding does nothing for instances
 * built by it.
 */
package app.logging;

import android.util.Log;

import app.upload.UploadError;
import app.upload.UploadListener;
import app.upload.UploadRequest;
import app.upload.UploadSuccess;

import com.selrovel.protocol.core.Request;
import connection.RequestDispatcher;
import util.IndexShuffler;

import java.io.File;
import java.util.HashMap;

import org.json.JSONObject;

public final class LogUploadCallback implements UploadListener {
    public final File logFile;
    public final UploadListener nextCallback;

    /**
     * 上传进度
     */
    @Override
    public void onProgress(long progress, long requestSize, UploadRequest uploadTask) {
        // Not used
    }

    /**
     * 上传失败
     */
    @Override
    public void onFailure(UploadError.UploadErrorBase error) {
        // The failure message goes to logcat when debug logging is on, and to the file log at
        // level 1 only when the current level's ordinal is 0.
        int level = LwpLog.level;
        if (LwpLog.LogEnabled.isDebugLoggable()) {
            Log.d("lwp", "[Log] upload log file failed");
        }

        if (IndexShuffler.ordinal(LwpLog.level) <= 0) {
            LwpLog.writeLine(LwpLog.formatLine(1, "[Log] upload log file failed", null));
        }
        if (nextCallback != null) {
            nextCallback.onFailure(error);
        }
    }

    /**
     * 上传成功
     */
    @Override
    public void onSuccess(UploadSuccess success) {
        File file = this.logFile;
        // A null fileUrl skips the report entirely and goes straight to forwarding.
        String tfsKey = success.fileUrl;
        if (tfsKey != null) {
            int lastSlash = tfsKey.lastIndexOf("/");
            // With a slash after position 0 and at least one character after it, only the last
            // path segment is sent as tfsKey, for example "a/b/c.log" gives "c.log"; otherwise,
            // meaning no slash, only a leading slash or a trailing slash, the URL is sent whole by
            // the else branch.
            if (lastSlash > 0 && lastSlash + 1 < tfsKey.length()) {
                tfsKey = tfsKey.substring(lastSlash + 1);
                try {
                    Request request = Request.create("/r/LwpLog/fileInfo");
                    HashMap params = new HashMap();
                    params.put("fileName", file.getName());
                    params.put("version", "5.0.8.56");
                    params.put("tfsKey", tfsKey);
                    // The body is the JSON of fileName, version and tfsKey, encoded as UTF-8;
                    // build or dispatch errors are caught and logged so that the success logging
                    // below still runs.
                    request.body = new JSONObject(params).toString().getBytes("utf-8");
                    RequestDispatcher.dispatch(request, new LogFileInfoCallback(), true);
                } catch (Exception e) {
                    LwpLog.logErrorWithThrowable("[Log] upload error", e);
                }

                Object[] args = new Object[]{file.getName()};
                int level = LwpLog.level;
                String text = null;
                // The text is formatted only when at least one of the two log sinks below will use
                // it.
                if (LwpLog.LogEnabled.isDebugLoggable() || IndexShuffler.ordinal(LwpLog.level) <= 0) {
                    text = String.format("[Log] upload log file result success %s", args);
                }

                if (LwpLog.LogEnabled.isDebugLoggable()) {
                    Log.d("lwp", text);
                }

                if (IndexShuffler.ordinal(LwpLog.level) <= 0) {
                    LwpLog.writeLine(LwpLog.formatLine(1, text, null));
                }
            } else {
                try {
                    Request request = Request.create("/r/LwpLog/fileInfo");
                    HashMap params = new HashMap();
                    params.put("fileName", file.getName());
                    params.put("version", "5.0.8.56");
                    params.put("tfsKey", tfsKey);
                    request.body = new JSONObject(params).toString().getBytes("utf-8");
                    RequestDispatcher.dispatch(request, new LogFileInfoCallback(), true);
                } catch (Exception e) {
                    LwpLog.logErrorWithThrowable("[Log] upload error", e);
                }

                Object[] args = new Object[]{file.getName()};
                int level = LwpLog.level;
                String text = null;
                if (LwpLog.LogEnabled.isDebugLoggable() || IndexShuffler.ordinal(LwpLog.level) <= 0) {
                    text = String.format("[Log] upload log file result success %s", args);
                }

                if (LwpLog.LogEnabled.isDebugLoggable()) {
                    Log.d("lwp", text);
                }

                if (IndexShuffler.ordinal(LwpLog.level) <= 0) {
                    LwpLog.writeLine(LwpLog.formatLine(1, text, null));
                }
            }
        }

        if (nextCallback != null) {
            nextCallback.onSuccess(success);
        }
    }

    public LogUploadCallback(File logFile) {
        this.logFile = logFile;
        this.nextCallback = null;
    }
}
