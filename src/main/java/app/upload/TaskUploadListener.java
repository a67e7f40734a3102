/*
 * Wraps a caller's callback for one upload task. Progress is forwarded with any exception caught
 * and logged. Failure and success are logged with the file's current size and the time since
 * startTime, then forwarded. After either outcome, every connection waiting on the task is
 * disconnected under its own monitor. The callback may be null, leaving only the logging and the
 * disconnects.
 */
package app.upload;

import android.os.SystemClock;

import app.deviceinfo.StringUtils2;
import app.logging.LogUploadCallback;
import app.logging.LwpLog;
import app.lwp.transport.LwpConnection;

import java.io.File;

public final class TaskUploadListener implements UploadListener
{
    public final File file;

    public final UploadListener delegate;

    public final boolean quiet;

    public final UploadTask task;

    public final long startTime;

    /**
     * startTime is subtracted from SystemClock.elapsedRealtime in both outcome handlers, so it
     * must come from that clock.
     */
    public TaskUploadListener(long startTime, File file, UploadTask task, boolean quiet, String md5, LogUploadCallback callback)
    {
        this.startTime = startTime;
        this.file = file;
        this.task = task;
        this.quiet = quiet;
        this.delegate = callback;
    }

    @Override
    final public void onProgress(long totalSize, long loadSize, UploadRequest uploadRequest)
    {
        try
        {
            // An exception from the callback is logged with the file name and not passed up.
            // onFailure and onSuccess have no such catch, so an exception there also skips the
            // disconnect loop.
            if (null != this.delegate) {
                this.delegate.onProgress(totalSize, loadSize, uploadRequest);
            }
        }
        catch (Exception e) {
            LwpLog.logErrorWithThrowable("[upload] onProcess err, file " + this.task.getFileName(), e);
        }
    }

    @Override
    final public void onFailure(UploadError.UploadErrorBase error)
    {
        long elapsedTime = SystemClock.elapsedRealtime() - this.startTime;
        // The size is read from disk now, so it shows the file at the moment of failure rather
        // than when the upload began.
        long fileSize = this.file.length();

        LwpLog.logError(StringUtils2.concatenate("[upload] failed, file ", task.getSessionKey(), " ",
                file.getName(), ", size ", fileSize, ", elapse ", elapsedTime, " ", String.valueOf(error.code),
                ",", error.name));

        if(!this.quiet) {
            String fileExtension = this.task.fileExtension;
        }

        if (null != this.delegate) {
            this.delegate.onFailure(error);
        }

        // waiters is copy-on-write, so this loop walks a snapshot, and connections added meanwhile
        // are not disconnected in this pass.
        for (LwpConnection waiting: this.task.waiters) {
            //current task failed, so don't reset them
            synchronized (waiting) {
                waiting.disconnect();
            }
        }
    }

    @Override
    final public void onSuccess(UploadSuccess uploadSuccess)
    {
        long elapsedTime = SystemClock.elapsedRealtime() - this.startTime;
        long fileSize = this.file.length();

        LwpLog.logInfoFormatted("[upload] %s success, file %s %s, size %d, elapse %d", this.task.getUploadId(), this.task.getSessionKey(),
                this.file.getName(), fileSize, elapsedTime);


        if(!this.quiet) {
            String fileExtension = this.task.fileExtension;
        }

        if (null != this.delegate) {
            this.delegate.onSuccess(uploadSuccess);
        }

        //disconnect connections waiting on current task
        for (LwpConnection waiting: this.task.waiters) {
            // Each connection is disconnected while holding its own lock, the same lock
            // UploadTask.resetWaiters takes to reconnect it.
            synchronized (waiting) {
                waiting.disconnect();
            }
        }
    }
}
