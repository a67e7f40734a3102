/*
 * Starts an asynchronous upload of one log file. It builds a FileUploadRequest marked retryable
 * and resumable, checks the file, and then wraps it in an UploadTask with one or two LwpConnection
 * waiters and a listener that passes the outcome to a LogUploadCallback for that file. The task is
 * then submitted to the shared UploadManager. When the checks fail (an empty path, a missing file,
 * or zero length when not resuming), the callback's onFailure is called directly, the problem is
 * logged, and nothing is submitted. All of this setup runs while holding the UploadTaskHolder
 * class lock.
 */
package app.logging;

import android.os.SystemClock;
import android.text.TextUtils;

import java.io.File;

import app.lwp.transport.ConnectionPoolHolder;
import app.lwp.transport.LwpConnection;
import app.upload.TaskUploadListener;
import app.upload.TaskUploadNgListener;
import app.upload.UploadError;
import app.upload.UploadManager;
import app.upload.UploadRequest;
import app.upload.UploadTask;
import app.upload.UploadTaskHolder;

public final class LogFileUploader {
    public static void uploadLogFile(File file) {
        FileUploadRequest request = new FileUploadRequest();
        request.filePath = file.getPath();
        request.isRetry = true;
        request.resumableFlag = true;

        LogUploadCallback listener = new LogUploadCallback(file);
        synchronized (UploadTaskHolder.class) {
            // fastUploadFlag and networkType are not set here, so the choice between the
            // "uploadNg" path and the classic path depends on UploadRequest's defaults for them.
            if (request.fastUploadFlag || request.networkType == 1) {
                String taskId = null;
                boolean hasContinue = request.isResumed;
                long startTimeStamp = SystemClock.elapsedRealtime();
                if (!TextUtils.isEmpty(request.filePath)) {
                    File logFile = new File(request.filePath);
                    if (logFile.exists()) {
                        // A zero-length file is rejected only when the request is not a resumed
                        // upload.
                        if (!hasContinue && logFile.length() <= 0) {
                            listener.onFailure(UploadError.fileSizeZero);
                            LwpLog.logError("[uploadNg] Upload file size is zero");
                        } else {
                            String baseState = TraceFields.foregroundState();
                            String filePath = request.filePath;
                            UploadManager uploadManager = UploadManager.instance;
                            UploadTask uploadTask = new UploadTask(filePath);
                            if (!TextUtils.isEmpty(taskId)) {
                                uploadTask.requestTag = taskId;
                            }
                            uploadTask.updateFromResponse(request);
                            int waterLine = 1;
                            // Waiter count: 2 when the task is sliced and the file is longer than
                            // 512000 bytes, otherwise 1. For example, a sliced 600000-byte file
                            // gets two connections, while a sliced 400000-byte file gets one.
                            if (uploadTask.sliced && uploadTask.fileLength > 512000L) {
                                waterLine = 2;
                            }
                            // Sliced tasks pass type 3 and unsliced tasks pass type 2 to each
                            // waiter connection.
                            int sliceType = !uploadTask.sliced ? 2 : 3;
                            // Clamps the waiter count into the range 1 to 2.
                            int min = waterLine < 1 ? 1 : waterLine > 2 ? 2 : waterLine;
                            for (int k = 0; k < min; ++k) {
                                LwpConnection waiter = new LwpConnection(ConnectionPoolHolder.INSTANCE.pool, sliceType);
                                uploadTask.waiters.add(waiter);
                            }
                            uploadTask.resetWaiters();
                            // The listener gets the start time, the file, the task and the
                            // foreground state captured above, and passes the final result to the
                            // LogUploadCallback.
                            TaskUploadNgListener taskUploadListener = new TaskUploadNgListener(startTimeStamp, logFile, uploadTask, baseState, listener);
                            uploadTask.listeners.add(taskUploadListener);
                            uploadManager.submit(uploadTask);
                            LwpLog.logInfoFormatted("[uploadNg] uploadFile %s", filePath);
                            new UploadTaskHolder(uploadTask);
                        }
                    } else {
                        listener.onFailure(UploadError.fileNotFound);
                        LwpLog.logError("[uploadNg] Upload file not exist: " + request.filePath);
                    }
                } else {
                    listener.onFailure(UploadError.uploadParamEmpty);
                    LwpLog.logError("[uploadNg] Upload file params empty");
                }
            } else {
                // The classic path always adds one waiter, copies the resume flag into stopped,
                // and passes that flag to TaskUploadListener as well.
                boolean isContinue = request.isResumed;
                long startTimeStamp = SystemClock.elapsedRealtime();
                if (!TextUtils.isEmpty(request.filePath)) {
                    File logFile = new File(request.filePath);
                    if (logFile.exists()) {
                        if (!isContinue && logFile.length() <= 0) {
                            listener.onFailure(UploadError.fileSizeZero);
                            LwpLog.logError("[upload] Upload file size is zero");
                        } else {
                            String baseState = TraceFields.foregroundState();
                            String filePath = request.filePath;
                            UploadManager uploadManager = UploadManager.instance;
                            UploadTask uploadTask = new UploadTask(filePath);
                            uploadTask.updateFromResponse(request);
                            uploadTask.stopped = isContinue;
                            int sliceType = !uploadTask.sliced ? 2 : 3;
                            LwpConnection waiter = new LwpConnection(ConnectionPoolHolder.INSTANCE.pool, sliceType);
                            uploadTask.waiters.add(waiter);
                            uploadTask.resetWaiters();
                            TaskUploadListener taskUploadListener = new TaskUploadListener(startTimeStamp, logFile, uploadTask, isContinue, baseState, listener);
                            uploadTask.listeners.add(taskUploadListener);
                            uploadManager.submit(uploadTask);
                            LwpLog.logInfoFormatted("[upload] uploadFile %s", filePath);
                            new UploadTaskHolder(uploadTask);
                        }
                    } else {
                        listener.onFailure(UploadError.fileNotFound);
                        LwpLog.logError("[upload] Upload file not exist: " + request.filePath);
                    }
                } else {
                    listener.onFailure(UploadError.uploadParamEmpty);
                    LwpLog.logError("[upload] Upload file params empty");
                }
            }
        }
    }

    /**
     * Adds nothing to UploadRequest; everything except the three fields set in uploadLogFile keeps
     * its inherited default.
     */
    public static final class FileUploadRequest extends UploadRequest {
    }


}
