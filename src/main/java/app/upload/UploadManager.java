/*
 * Drives chunked file uploads over LwpConnection requests in two wire formats: a fast mode that
 * posts encoded PreRequest, FragRequest and CommitRequest objects to /r/FileUpload paths, and a
 * legacy mode that sends /up/pre, /up/frag and /up/ci with up-req strings. Each task goes through
 * submit, then one prepare request, then fragment requests paced by a shared in-flight byte
 * budget, then one commit. Every request carries an UploadCallback, and handling its response
 * advances the task, retries the request or fails the task. Tasks with stopped set are stream
 * uploads: they skip the byte budget and wait on a FileObserver for new data. The manager lock
 * guards inFlightBytes and the choice between starting a task and queueing it in pendingTasks.
 */
package app.upload;

import android.os.FileObserver;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.android.dingtalk.common.device.bluetooth.beacon.StringBuilderHelper;
import com.alibaba.bee.StringJoinUtils;
import com.selrovel.idl.service.ResultError;
import com.selrovel.protocol.config.UploadModel;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import com.selrovel.protocol.upload.model.CommitRequest;
import com.selrovel.protocol.upload.model.CommitResponse;
import com.selrovel.protocol.upload.model.FragRequest;
import com.selrovel.protocol.upload.model.FragResponse;
import com.selrovel.protocol.upload.model.PreRequest;
import com.selrovel.protocol.upload.model.PreResponse;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.CRC32;

import org.json.JSONException;
import org.json.JSONObject;

import app.attributes.AttributeKeys;
import app.codec.Encoder;
import connection.RequestDispatcher;
import connection.ResponseCallback;
import app.deviceinfo.DeviceInfo;
import app.deviceinfo.StringUtils2;
import app.logging.LwpLog;
import app.logging.StatsRecorder;
import app.lwp.support.RequestInterceptor;
import app.lwp.transport.LwpConnection;
import codec.JsonCodec;
import app.scheduler.SingleThreadExecutor;

/**
 * The single shared instance registers itself with RequestDispatcher in its constructor, so every
 * task shares one worker thread and one byte budget.
 */
public final class UploadManager implements RequestInterceptor {

    public static final UploadManager instance = new UploadManager();

    /**
     * Guards inFlightBytes updates and the sending-or-pending decisions in submit and
     * drainPending. startUpload holds it while calling sendNextFrag, so a commit that sendNextFrag
     * triggers is also built and sent under it.
     */
    public final ReentrantLock lock;

    /**
     * Maps a stream task's filePath to the TaskFileObserver watching it; it is filled only after
     * a legacy prepare reply for a stream task.
     */
    public final ConcurrentHashMap observers;

    /**
     * Holds regular tasks submitted while another regular task was sending and the budget was used
     * up; drainPending takes them out one per call, first in first out.
     */
    public final LinkedBlockingQueue pendingTasks;

    /**
     * Cap on the bytes of regular-task fragments that were sent but not yet answered: 1048576 when
     * DeviceInfo.isDisabled() is true, otherwise 2097152.
     */
    public final int maxInFlightBytes;

    /**
     * sendNextFrag raises it by each fragment's length, as does a 408/600 resend in
     * handleResponse, and handleResponse lowers it by the same amount for each reply, both under
     * lock and only for tasks without stopped set; it is volatile so the loop test in startUpload
     * can read it without the lock.
     */
    public volatile int inFlightBytes;

    /**
     * Runs TaskRunnable and the delayed prepare calls one at a time on the single uploadWorker
     * thread, in the order they were posted.
     */
    public final Handler workerHandler;

    /**
     * Tasks that have started and have not yet finished or failed. It is copy-on-write, so
     * callbacks can iterate over it while startUpload or other callbacks remove tasks from it.
     */
    public final CopyOnWriteArrayList sendingTasks;

    static {
        new SingleThreadExecutor();
    }

    /**
     * One instance per sent request, tying the request to its task and fragment. Prepare and
     * commit requests use a fragment with index -1 and no data, so their length is 0 and they
     * never touch the byte budget.
     */
    public final class UploadCallback
            implements ResponseCallback {
        public final Request request;
        public final UploadTask task;
        public final UploadTask.FragmentData chunk;

        /**
         * Holds the task's own lock for all of handleResponse, so replies for one task are handled
         * one after another even when several of its fragments are in flight.
         */
        @Override
        public final void onResponse(Object o) {
            Response response = (Response) o;
            task.lock.lock();
            try {
                handleResponse(response);
            } finally {
                task.lock.unlock();
            }
        }

        // A 408/600 resend holds its fragment's bytes again, since handleResponse released them
        // for the reply.
        private void holdResentBytes(int length) {
            if (length > 0 && !task.stopped) {
                lock.lock();
                try {
                    inFlightBytes += length;
                } finally {
                    lock.unlock();
                }
            }
        }

        // Starts the next pending task once no regular (non-stream) task is sending.
        public final void drainPending() {
            lock.lock();
            try {
                // Counts regular tasks by subtracting the stream tasks from the list size; for
                // example 3 sending tasks of which 2 are stream tasks leaves 1, so no pending task
                // starts.
                int i = sendingTasks.size();
                for (UploadTask uploadtask : (CopyOnWriteArrayList<UploadTask>) sendingTasks) {
                    if (uploadtask.stopped) {
                        i--;
                    }
                }

                // At most one pending task moves per call: it joins sendingTasks and its
                // TaskRunnable is posted to the worker thread.
                if (i < 1) {
                    UploadTask pendingTask = (UploadTask) pendingTasks.poll();
                    if (pendingTask != null) {
                        sendingTasks.add(pendingTask);
                        workerHandler.post(new TaskRunnable(UploadManager.this, pendingTask));
                        LwpLog.logWarnFormatted("[upload] %s %s, upload again", new Object[] {
                            task.uploadId, task.fileName
                        });
                    }
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Frees the fragment's budget first, then drops replies for tasks no longer in
         * sendingTasks. Otherwise it branches on fast or legacy mode and on the status, and parses
         * the reply for the request path. It then updates the task and sends more fragments,
         * commits, resends the same request, or fails the task and calls drainPending.
         */
        public final void handleResponse(Response response) {
            int status = response.getStatus().code;
            String path = request.getTarget();
            byte[] body = response.body;
            byte[] data = chunk.data;
            int length;
            // A fragment with null data belongs to a prepare or commit request and counts as
            // length 0.
            if (data != null) {
                length = data.length;
            } else {
                length = 0;
            }
            // The bytes are released before the sendingTasks check, so a late reply for a task
            // that has already failed still frees the budget its fragment held.
            if (length > 0 && !task.stopped) {
                lock.lock();
                try {
                    inFlightBytes -= length;
                } finally {
                    lock.unlock();
                }
            }
            // Replies that arrive after the task finished or failed stop here, so a second reply
            // for the same task cannot notify its listeners again.
            if (!sendingTasks.contains(task)) {
                LwpLog.logInfoFormatted("[upload] %s %s, upload file not in sending", new Object[] {
                    task.uploadId, task.fileName
                });
                return;
            }
            UploadTask current = task;
            boolean fastUpload = current.fastUpload;
            // Both modes resend on status 408 and 600, up to task.maxRetry times, or 5 times when
            // maxRetry is null.
            int defaultRetry = 5;
            UpResponse upResponse = null;
            Object parsed = null;
            if (fastUpload) {
                int code = response.getStatus().code;
                String fastPath = request.getTarget();
                byte[] payload = response.body;
                String uploadId = task.uploadId;
                // In fast mode a 200 reply is handled by path. It then falls through to sending
                // more fragments unless the reply could not be parsed or was a parsed commit
                // reply, since those branches return.
                if (200 == code) {
                    if ("/r/FileUpload/pre".equals(fastPath)) {
                        // Setting urlReady lets startUpload send fragments, and lets a later
                        // prepare call resume the session directly instead of asking again.
                        task.urlReady.compareAndSet(false, true);
                        JsonCodec parser = JsonCodec.get("p");
                        try {
                            parsed = parser.decode(payload, PreResponse.class);
                        } catch (Exception e1) {
                            LwpLog.logErrorWithThrowable("parse idl model exception", e1);
                        }
                        PreResponse preResponse = (PreResponse) parsed;
                        if (preResponse == null) {
                            LwpLog.logError("[upload_ng] " + fastPath + " prepare response empty");
                            sendingTasks.remove(task);
                            task.fail(UploadError.unknownError);
                            return;
                        }
                        // The reply replaces the local upload id and sets the fragment size. Its
                        // mediaId is kept in serverMessage and sent back in every FragRequest and
                        // CommitRequest.
                        task.uploadId = preResponse.uploadId;
                        task.fragSize = preResponse.fragLen;
                        task.serverMessage = preResponse.mediaId;
                        StatsRecorder recorder = StatsRecorder.getInstance();
                        String newId = task.uploadId;
                        long fileLength = task.fileLength;
                        synchronized (recorder) {
                            recorder.recordUploadStat(fileLength, newId);
                        }
                        LwpLog.logInfoFormatted("[upload_ng] %s new task id %s, frag size %s", new Object[] {
                            task.fileName, preResponse.uploadId, task.fragSize
                        });
                    } else if ("/r/FileUpload/frag".equals(fastPath)) {
                        JsonCodec parser = JsonCodec.get("p");
                        try {
                            parsed = parser.decode(payload, FragResponse.class);
                        } catch (Exception e1) {
                            LwpLog.logErrorWithThrowable("parse idl model exception", e1);
                        }
                        if (parsed == null) {
                            LwpLog.logError("[upload_ng] " + fastPath + " frag response empty");
                            sendingTasks.remove(task);
                            task.fail(UploadError.unknownError);
                            return;
                        }
                        // Marking this index lets sendNextFrag later find every fragment done and
                        // send the commit.
                        task.markFragmentDone(chunk.index);
                        int fragLength = chunk.data.length;
                        LwpLog.logInfoFormatted("[upload_ng] request frag %s, size %s done", new Object[] {
                            chunk.index, fragLength
                        });
                        task.reportProgress(chunk.index, fragLength);
                    } else if ("/r/FileUpload/ci".equals(fastPath)) {
                        JsonCodec parser = JsonCodec.get("p");
                        try {
                            parsed = parser.decode(payload, CommitResponse.class);
                        } catch (Exception e1) {
                            LwpLog.logErrorWithThrowable("parse idl model exception", e1);
                        }
                        CommitResponse commitResponse = (CommitResponse) parsed;
                        // A parsed commit reply removes the task from sendingTasks before the
                        // listeners run, so the check above drops any late replies for it.
                        if (commitResponse != null) {
                            sendingTasks.remove(task);
                            UploadTask finished = task;
                            UploadResult result = new UploadResult();
                            result.fileUrl = commitResponse.mediaId;
                            String authMediaId = commitResponse.authMediaId;
                            Integer dlpStatus = commitResponse.dlpStatus;
                            if (dlpStatus != null) {
                                dlpStatus.intValue();
                            }
                            String md5 = finished.sessionKey;
                            for (UploadListener listener : finished.listeners) {
                                listener.onSuccess(result);
                            }
                            finished.failTime = SystemClock.elapsedRealtime();
                            finished.logSummary();
                            StatsRecorder recorder = StatsRecorder.getInstance();
                            String finishedId = task.uploadId;
                            recorder.recordUploadStatAlt(task.fileLength, finishedId);
                            LwpLog.logInfoFormatted("[upload_ng] %s, commit finished", new Object[] {
                                task.uploadId
                            });
                            // The finished task frees a slot, so one pending task may now start.
                            drainPending();
                            return;
                        }
                        LwpLog.logError("[upload_ng] " + fastPath + " commit response empty");
                        sendingTasks.remove(task);
                        task.fail(UploadError.unknownError);
                        return;
                    }
                    // Refills the budget from this task. When the task sent nothing but has a
                    // fragment size, the loop offers the freed budget to sending tasks with a
                    // different filePath and stops at the first one that sends any bytes.
                    int sent = startUpload(task);
                    if (task.fragSize > 0 && sent <= 0) {
                        for (UploadTask other : (CopyOnWriteArrayList<UploadTask>) sendingTasks) {
                            if (other.filePath.equals(task.filePath) || startUpload(other) <= 0) {
                                continue;
                            }
                            return;
                        }
                    }
                } else if (408 != code && 600 != code) {
                    if (code > 200) {
                        if (!sendingTasks.contains(task)) {
                            LwpLog.logWarnFormatted("[upload_ng] %s %s already failed", new Object[] {
                                uploadId, fastPath
                            });
                        } else {
                            JsonCodec parser = JsonCodec.get("p");
                            try {
                                parsed = parser.decode(payload, ResultError.class);
                            } catch (Exception e1) {
                                LwpLog.logErrorWithThrowable("parse idl model exception", e1);
                            }
                            ResultError error = (ResultError) parsed;
                            if (error == null) {
                                LwpLog.logWarnFormatted("[upload_ng] %s %s response code %s", new Object[] {
                                    uploadId, fastPath, Integer.valueOf(code)
                                });
                                sendingTasks.remove(task);
                                task.fail(UploadError.unknownError);
                                drainPending();
                            } else {
                                LwpLog.logWarnFormatted("[upload_ng] %s %s, response code %s, error %s %s", new Object[] {
                                    uploadId, fastPath, Integer.valueOf(code), error.code, error.reason
                                });
                                // Error 4004 also resets the task and clears its started flag
                                // before failing it with serverError; 5000 fails it with
                                // retryError and any other code with serverError. Every case then
                                // lets a pending task start.
                                if ("4004".equals(error.code)) {
                                    task.reset();
                                    task.started.compareAndSet(true, false);
                                    sendingTasks.remove(task);
                                    task.fail(UploadError.serverError);
                                } else if ("5000".equals(error.code)) {
                                    sendingTasks.remove(task);
                                    task.fail(UploadError.retryError);
                                } else {
                                    sendingTasks.remove(task);
                                    task.fail(UploadError.serverError);
                                }
                                drainPending();
                            }
                        }
                    }
                } else {
                    // The counter is read before it is increased. With the default limit of 5 it
                    // goes from 0 to 5 over five resends, and the sixth 408 or 600 reply fails the
                    // task with uploadTimeout.
                    Integer maxRetry = task.maxRetry;
                    int limit = maxRetry != null ? maxRetry.intValue() : defaultRetry;
                    if (task.counter.get() < limit) {
                        task.counter.incrementAndGet();
                        // The same callback is passed again, so the resend keeps the original
                        // fragment, and its index picks the connection the same way as the first
                        // send.
                        holdResentBytes(length);
                        sendRequest(request, this, task, chunk.index);
                        LwpLog.logInfoFormatted("[upload_ng] %s %s, retry %s times", new Object[] {
                            task.uploadId, Integer.valueOf(code), Integer.valueOf(task.counter.get())
                        });
                    } else {
                        sendingTasks.remove(task);
                        task.fail(UploadError.uploadTimeout);
                        LwpLog.logInfoFormatted("[upload_ng] %s %s, retry greater than 5 times, just failed", new Object[] {
                            task.uploadId, Integer.valueOf(code)
                        });
                        drainPending();
                    }
                }
                return;
            }
            // In legacy mode, when the server changes the upload id the task restarts, and a task
            // past its restart limit (task.maxRetry, or 3) fails.
            int defaultRestart = 3;
            if (200 == status) {
                String currentId = current.uploadId;
                String header = response.getHeader("up-resp");
                // The up-resp value is split on the & character: the first part becomes the upload
                // id and the third, when present, the fragment size. For example u1&0&524288 gives
                // id u1 and size 524288.
                if (header != null) {
                    String[] parts = header.split("&");
                    if (parts.length > 1) {
                        upResponse = new UpResponse();
                        parsed = upResponse;
                        upResponse.uploadId = parts[0];
                        Integer.parseInt(parts[1]);
                        if (parts.length > 2) {
                            upResponse.fragSize = Integer.parseInt(parts[2]);
                        }
                    }
                }
                // The body, when present, is JSON with optional uri, hd, mediaId, authMediaId and
                // dlpStatus keys. A JSONException is ignored, and any field not read before it
                // stays unset.
                if (parsed != null && body != null && body.length > 0) {
                    try {
                        JSONObject object = new JSONObject(new String(body));
                        if (!object.isNull("uri")) {
                            upResponse.uri = object.getString("uri");
                        }
                        if (!object.isNull("hd")) {
                            upResponse.hd = object.getString("hd");
                        }
                        if (!object.isNull("mediaId")) {
                            upResponse.mediaId = object.getString("mediaId");
                        }
                        if (!object.isNull("authMediaId")) {
                            upResponse.authMediaId = object.getString("authMediaId");
                        }
                        if (!object.isNull("dlpStatus")) {
                            upResponse.dlpStatus = object.optInt("dlpStatus");
                        }
                    } catch (JSONException e1) {}
                }
                if (upResponse == null) {
                    sendingTasks.remove(task);
                    task.fail(UploadError.unknownError);
                    drainPending();
                    return;
                }
                String newId = upResponse.uploadId;
                String uip = response.getHeader("uip");
                // A returned uip value replaces sentBytes, which later prepare, frag and commit
                // requests send back whenever it is above 0.
                if (uip != null) {
                    task.sentBytes = Long.valueOf(uip);
                }
                if ("/up/pre".equals(path)) {
                    task.urlReady.compareAndSet(false, true);
                }
                // Matching ids mean the server kept the current session, so the reply completes
                // either a fragment or the commit.
                if (currentId != null && currentId.equals(newId)) {
                    if ("/up/ci".equals(path)) {
                        UploadTask finished = task;
                        UploadResult result = new UploadResult();
                        String mediaId = upResponse.mediaId;
                        // The result's mediaId falls back from mediaId to hd to uri, and stays
                        // unset when all three are null.
                        if (mediaId != null || (mediaId = upResponse.hd) != null || (mediaId = upResponse.uri) != null) {
                            result.fileUrl = mediaId;
                        }
                        int dlpStatus = upResponse.dlpStatus;
                        String authMediaId = upResponse.authMediaId;
                        String md5 = finished.sessionKey;
                        for (UploadListener listener : finished.listeners) {
                            listener.onSuccess(result);
                        }
                        finished.failTime = SystemClock.elapsedRealtime();
                        finished.logSummary();
                        sendingTasks.remove(task);
                        StatsRecorder recorder = StatsRecorder.getInstance();
                        String finishedId = task.uploadId;
                        recorder.recordUploadStatAlt(task.fileLength, finishedId);
                        LwpLog.logInfoFormatted("[upload] %s, commit finished", new Object[] {
                            task.uploadId
                        });
                        drainPending();
                        return;
                    }
                    task.markFragmentDone(chunk.index);
                    LwpLog.logInfoFormatted("[upload] request frag %s, size %d done", new Object[] {
                        Integer.valueOf(chunk.index), Integer.valueOf(length)
                    });
                    task.reportProgress(chunk.index, length);
                } else {
                    // A different id means the server started a new session: the task takes the
                    // new id and fragment size, is reset, and the restart is recorded in the
                    // stats. For a commit reply the started flag is also cleared, so commit can be
                    // sent again.
                    task.uploadId = newId;
                    task.fragSize = upResponse.fragSize;
                    task.reset();
                    StatsRecorder recorder = StatsRecorder.getInstance();
                    String resetId = task.uploadId;
                    recorder.recordUploadStatAlt(task.fileLength, resetId);
                    LwpLog.logInfoFormatted("[upload] %s %s, new task id %s, frag size %d", new Object[] {
                        currentId, task.fileName, newId, task.fragSize
                    });
                    if ("/up/ci".equals(path)) {
                        task.started.compareAndSet(true, false);
                    }
                    Integer maxRetry = task.maxRetry;
                    int limit = maxRetry != null ? maxRetry.intValue() : defaultRestart;
                    // resetCount is compared with >, so with the default limit of 3 the task
                    // fails only once the count reaches 4.
                    if (task.resetCount > limit) {
                        task.fail(UploadError.retryError);
                        sendingTasks.remove(task);
                        drainPending();
                        return;
                    }
                }
                // A stream task's prepare reply sends no data. Instead a TaskFileObserver is
                // stored under the task's filePath in observers and started, and fragments follow
                // as the file grows.
                if (task.stopped) {
                    if ("/up/pre".equals(path)) {
                        LwpLog.logInfoFormatted("[upload] %s, request stream %s commit %s", new Object[] {
                            task.uploadId, task.stopped, Boolean.FALSE
                        });
                        UploadManager manager = UploadManager.this;
                        UploadTask streamTask = task;
                        // Stream upload: watch the growing file for new fragments
                        FileObserver observer = new TaskFileObserver(manager, streamTask.filePath, streamTask);
                        manager.observers.put(streamTask.filePath, observer);
                        observer.startWatching();
                        return;
                    }
                }
                // Any other reply for a stream task sends at most one next fragment, outside the
                // byte budget.
                if (task.stopped) {
                    startUpload(task);
                    return;
                }
                // A regular task refills up to the budget. When it sent nothing after a fragment
                // reply, the freed bytes are offered to the other sending tasks, as in fast mode.
                int sent = startUpload(task);
                if (length > 0 && sent <= 0) {
                    for (UploadTask other : (CopyOnWriteArrayList<UploadTask>) sendingTasks) {
                        if (other.filePath.equals(task.filePath) || startUpload(other) <= 0) {
                            continue;
                        }
                        return;
                    }
                }
            } else {
                // For a non-200 legacy reply, codes other than 408 and 600 fail the task with
                // serverError at once; those two codes are resent under the same limit as in fast
                // mode.
                LwpLog.logWarnFormatted("[upload] %s, commit response code %s, %s, upIdx %s", new Object[] {
                    current.uploadId, Integer.valueOf(status), body != null ? new String(body) : "", Integer.valueOf(task.nextFragIndex())
                });
                if (!sendingTasks.contains(task)) {
                    LwpLog.logWarn("[upload] %s %s already failed");
                    return;
                }
                if (408 != status && 600 != status) {
                    sendingTasks.remove(task);
                    LwpLog.logInfoFormatted("[upload] %s %s %s, just failed", new Object[] {
                        task.uploadId, task.fileName, Integer.valueOf(status)
                    });
                    task.fail(UploadError.serverError);
                    drainPending();
                } else {
                    Integer maxRetry = task.maxRetry;
                    int limit = maxRetry != null ? maxRetry.intValue() : defaultRetry;
                    if (task.counter.get() < limit) {
                        task.counter.incrementAndGet();
                        LwpLog.logInfoFormatted("[upload] %s %s, retry %s times", new Object[] {
                            task.uploadId, Integer.valueOf(status), Integer.valueOf(task.counter.get())
                        });
                        holdResentBytes(length);
                        sendRequest(request, this, task, chunk.index);
                    } else {
                        sendingTasks.remove(task);
                        task.fail(UploadError.uploadTimeout);
                        LwpLog.logInfoFormatted("[upload] %s %s, retry greater than 5 times, just failed", new Object[] {
                            task.uploadId, Integer.valueOf(status)
                        });
                        drainPending();
                    }
                }
            }
        }

        public UploadCallback(Request request, UploadTask task, UploadTask.FragmentData chunk)
        {
            this.request = request;
            this.task = task;
            this.chunk = chunk;
        }
    }


    /**
     * Starts a task's session. In fast mode with urlReady already set, it resumes by sending
     * fragments straight away. Otherwise it builds a prepare request and sends it through a
     * callback whose fragment index is -1. That request's reply later sets urlReady and the
     * fragment size.
     */
    public static void prepare(final UploadManager manager, final UploadTask task)
    {
        long sentBytes = task.sentBytes;
        Request request;
        if (task.fastUpload)
        {
            if (task.urlReady.get())
            {
                LwpLog.logInfoFormatted("[upload_ng] %s %s, upload from breakpoint, fixed frag size %d", new Object[] {
                    task.uploadId, task.fileName, Integer.valueOf(task.fragSize)
                });
                int sent = manager.startUpload(task);
                if (task.fragSize > 0 && sent <= 0)
                {
                    for (UploadTask uploadtask : (CopyOnWriteArrayList<UploadTask>) manager.sendingTasks)
                    {
                        if (uploadtask.filePath.equals(task.filePath) || manager.startUpload(uploadtask) <= 0)
                        {
                            continue;
                        }
                        return;
                    }
                }
                return;
            }
            request = Request.create("/r/FileUpload/pre");
            PreRequest preRequest = new PreRequest();
            preRequest.conversationId = task.uploadUrl;
            // PreRequest fields come from task fields exactly as assigned here. uploadType becomes
            // expiredTime only when above 0, and requestTag becomes thumbMediaId only when
            // non-empty.
            preRequest.type = MediaTypes.typeName(task.mediaType);
            preRequest.mediaIdVer = task.networkType;
            preRequest.authType = task.rangeMode;
            int expiredTime = task.uploadType;
            if (expiredTime > 0)
            {
                preRequest.expiredTime = expiredTime;
            }
            if (!TextUtils.isEmpty(task.requestTag))
            {
                preRequest.thumbMediaId = task.requestTag;
            }
            preRequest.bizType = task.fileId;
            preRequest.fileLen = task.fileLength;
            // An encoding failure is only logged; whatever bytes the buffer holds are still sent.
            Encoder encoder = new Encoder();
            try
            {
                encoder.writeObject(preRequest);
            }
            catch (Throwable throwable)
            {
                LwpLog.logErrorWithThrowable("to msgPack bytes exception", throwable);
            }
            byte[] bytes = encoder.buffer.toByteArray();
            request.addHeader("dt", "p");
            request.body = bytes;
        } else
        {
            request = Request.create("/up/pre");
            // The legacy up-req value starts with the upload id, then -1 in the slot where frag
            // requests put the fragment index, then the media type name. A stream task adds
            // ;flag=stm, and a non-empty fileId adds a bizType part built by StringJoinUtils.
            StringBuilder builder = StringBuilderHelper.create(task.uploadId + ";-1;" + MediaTypes.typeName(task.mediaType));
            String flag;
            if (task.stopped)
            {
                flag = ";flag=stm";
            } else
            {
                flag = "";
            }
            String bizType = task.fileId;
            request.setHeader("up-req",
                    builder.append(!TextUtils.isEmpty(bizType) ? StringJoinUtils.joinWithSeparator(flag, ";bizType=", bizType) : flag).toString());
            // sentBytes is sent as uip only when above 0, so a fresh task leaves it out.
            if (sentBytes > 0L)
            {
                request.setHeader("uip", Long.toString(sentBytes));
            }
            request.setHeader("up-len", Long.toString(task.fileLength));
            addConversationId(request, task.uploadUrl);
            // A non-empty uploadUrl is sent twice: URL-encoded as up-cid and inside an encoded
            // UploadModel body.
            if (StringUtils2.isNotEmpty(task.uploadUrl))
            {
                UploadModel uploadmodel = new UploadModel();
                uploadmodel.conversationId = task.uploadUrl;
                Encoder encoder = new Encoder();
                try
                {
                    encoder.writeObject(uploadmodel);
                }
                catch (Throwable throwable)
                {
                    LwpLog.logErrorWithThrowable("to msgPack bytes exception", throwable);
                }
                byte[] bytes = encoder.buffer.toByteArray();
                request.addHeader("dt", "p");
                request.body = bytes;
            }
        }
        LwpLog.logInfoFormatted("[upload] prepare %s %s %d", new Object[] {
            task.fileName, task.fileId, Long.valueOf(task.fileLength)
        });
        request.slotFor(AttributeKeys.slaver).set(Boolean.TRUE);
        UploadTask.FragmentData fragmentdata = new UploadTask.FragmentData();
        fragmentdata.index = -1;
        task.firstByteTime = SystemClock.elapsedRealtime();
        // Index 0 makes sendRequest try the first waiter before looking for a connected one.
        sendRequest(request, manager.new UploadCallback(request, task, fragmentdata), task, 0);
    }

    /**
     * Adds the conversation id under up-cid, URL-encoded as UTF-8. Null or empty ids are skipped,
     * and an encoding exception is only logged, so the request goes out without the id.
     */
    public static void addConversationId(Request request, String conversationId)
    {
        if (TextUtils.isEmpty(conversationId))
        {
            return;
        }
        try
        {
            request.setHeader("up-cid", URLEncoder.encode(conversationId, "UTF-8"));
        }
        catch (UnsupportedEncodingException unsupportedencodingexception)
        {
            LwpLog.logErrorWithThrowable((new StringBuilder("[upload] cid=")).append(conversationId).append(" encode Exception ").toString(), unsupportedencodingexception);
        }
    }

    /**
     * Sends one request on one of the task's waiters. The value set on the request falls back to
     * 180000 when bizCode is null.
     */
    public static void sendRequest(Request request, UploadCallback responsecallback, UploadTask uploadtask, int index)
    {
        Integer timeout = uploadtask.bizCode;
        request.timeout = timeout != null ? timeout.intValue() : 180000L;
        // Pick a connection by index, preferring a connected one; fall back to the first.
        LwpConnection lwpconnection = null;
        // With a single waiter, or when picking one throws, the first waiter is used. For example,
        // index 7 over 3 waiters tries slot 1; if slot 1 is not connected it switches to the first
        // connected waiter, and keeps slot 1 when none is connected.
        if (!uploadtask.waiters.isEmpty())
        {
            int size = uploadtask.waiters.size();
            boolean selected = false;
            if (size != 1)
            {
                try
                {
                    lwpconnection = uploadtask.waiters.get(Math.abs(index) % size);
                    if (!lwpconnection.isConnected())
                    {
                        for (Iterator iterator = uploadtask.waiters.iterator(); iterator.hasNext();)
                        {
                            LwpConnection candidate = (LwpConnection)iterator.next();
                            if (candidate.isConnected())
                            {
                                lwpconnection = candidate;
                                break;
                            }
                        }
                    }
                    selected = true;
                }
                catch (Exception exception) {}
            }
            if (!selected)
            {
                lwpconnection = uploadtask.waiters.get(0);
            }
        }
        // With no waiters nothing is sent and the callback is never invoked. Sending is
        // synchronized on the chosen connection, so concurrent callers take turns on it.
        if (lwpconnection != null)
        {
            synchronized (lwpconnection)
            {
                lwpconnection.send(request, responsecallback);
            }
        }
    }

    /**
     * Sends a task's final request at most once. Only the first caller gets past the
     * compare-and-set on started, so when several fragment replies each find all fragments done,
     * only one commit goes out.
     */
    public final void commit(UploadTask uploadtask)
    {
        if (uploadtask.started.compareAndSet(false, true))
        {
            long sentBytes = uploadtask.sentBytes;
            Request request;
            if (uploadtask.fastUpload)
            {
                LwpLog.logInfoFormatted("[upload] %s %s %s, commit", new Object[] {
                    uploadtask.uploadId, uploadtask.fileName, uploadtask.fileId
                });
                request = Request.create("/r/FileUpload/ci");
                CommitRequest commitRequest = new CommitRequest();
                commitRequest.conversationId = uploadtask.uploadUrl;
                commitRequest.mediaId = uploadtask.serverMessage;
                commitRequest.uploadId = uploadtask.uploadId;
                // totalPartNumber is fileLength divided by fragSize, rounded up. For example,
                // 10,000,000 bytes in 4,194,304-byte fragments gives 2 with 1,611,392 left over,
                // so 3 parts.
                int fullFragments = (int)(uploadtask.fileLength / uploadtask.fragSize);
                commitRequest.totalPartNumber = uploadtask.fileLength % uploadtask.fragSize != 0L ? fullFragments + 1 : fullFragments;
                commitRequest.bizType = uploadtask.fileId;
                commitRequest.md5 = uploadtask.sessionKey;
                request.addHeader("dt", "p");
                Encoder encoder = new Encoder();
                try
                {
                    encoder.writeObject(commitRequest);
                }
                catch (Throwable throwable)
                {
                    LwpLog.logErrorWithThrowable("to msgPack bytes exception", throwable);
                }
                request.body = encoder.buffer.toByteArray();
            } else
            {
                request = Request.create("/up/ci");
                String upReqPrefix = uploadtask.uploadId + ";-2;" + MediaTypes.typeName(uploadtask.mediaType);
                StringBuilder builder = new StringBuilder("crc32=");
                // CRC32 of the whole file, 0 when it can't be read
                InputStream stream = null;
                long value;
                try
                {
                    CRC32 crc = new CRC32();
                    stream = new FileInputStream(uploadtask.filePath);
                    // The file is read in 16384-byte blocks until read returns 0 or less, and each
                    // block is added to the checksum.
                    byte[] buffer = new byte[16384];
                    int read;
                    while ((read = stream.read(buffer)) > 0)
                    {
                        crc.update(buffer, 0, read);
                    }
                    stream.close();
                    value = crc.getValue();
                }
                catch (Exception exception)
                {
                    value = 0L;
                }
                finally
                {
                    if (stream != null)
                    {
                        try
                        {
                            stream.close();
                        }
                        catch (IOException ioexception) {}
                    }
                }
                String crcValue = builder.append(value).toString();
                StringBuilder flags = new StringBuilder();
                // Flags are joined with the & character and the trailing one is cut off; for
                // example, a compressed regular task gives flag=hd&ori&mi&pri&w2j.
                flags.append("flag=hd&ori&mi&");
                if (uploadtask.compressed)
                {
                    flags.append("pri&");
                }
                if (uploadtask.stopped)
                {
                    flags.append("stm&");
                }
                flags.append("w2j&");
                String flagValue = flags.toString().substring(0, flags.length() - 1);
                StringBuilder upReq = new StringBuilder(StringBuilderHelper.create(upReqPrefix)
                        .append(flagValue == null ? "" : ";".concat(flagValue)).toString());
                // The crc32 part is left out when skipCrc is set. fext is added only when
                // UploadTools finds an extension, and bizType only for a non-empty fileId.
                if (!uploadtask.skipCrc)
                {
                    upReq.append(";").append(crcValue);
                }
                String extension = UploadTools.getFileExtension(uploadtask.filePath);
                if (extension != null)
                {
                    upReq.append(";fext=").append(extension);
                }
                String bizType = uploadtask.fileId;
                if (!TextUtils.isEmpty(bizType))
                {
                    upReq.append(";bizType=").append(bizType);
                }
                request.setHeader("up-req", upReq.toString());
                // up-ver joins networkType and rangeMode with a semicolon; fast mode sends these
                // same task fields as mediaIdVer and authType.
                String version = uploadtask.networkType + ";" + uploadtask.rangeMode;
                int expiredTime = uploadtask.uploadType;
                if (expiredTime > 0)
                {
                    request.setHeader("up-expired-time", String.valueOf(expiredTime));
                }
                request.setHeader("up-ver", version);
                if (sentBytes > 0L)
                {
                    request.setHeader("uip", Long.toString(sentBytes));
                }
                addConversationId(request, uploadtask.uploadUrl);
                // sessionKey goes out as up-md5 here, and as the CommitRequest md5 in fast mode.
                String md5 = uploadtask.sessionKey;
                if (!TextUtils.isEmpty(md5))
                {
                    request.setHeader("up-md5", md5);
                }
                LwpLog.logInfoFormatted("[upload] %s %s crc %s, commit", new Object[] {
                    uploadtask.uploadId, uploadtask.fileName, crcValue
                });
            }
            request.slotFor(AttributeKeys.slaver).set(Boolean.TRUE);
            UploadTask.FragmentData fragmentdata = new UploadTask.FragmentData();
            fragmentdata.index = -1;
            // The commit callback gets a fragment with index -1 and no data, so its reply counts
            // as length 0.
            sendRequest(request, new UploadCallback(request, uploadtask, fragmentdata), uploadtask, 0);
        } else
        {
            LwpLog.logInfoFormatted("[upload] %s %s, already committed", new Object[] {
                uploadtask.uploadId, uploadtask.fileName
            });
        }
    }

    /**
     * Sends fragments for a task and returns the number of bytes queued, or 0 while urlReady is
     * still unset. A stream task sends at most one fragment without touching the budget. A regular
     * task keeps sending while inFlightBytes is below the cap, checks again under the lock, and
     * stops at the first call that sends nothing.
     */
    public final int startUpload(final UploadTask task)
    {
        if (!task.urlReady.get())
        {
            LwpLog.logWarnFormatted("[upload] startUpload cancel, not ready %s", task.uploadId);
            return 0;
        }
        if (task.stopped)
        {
            return sendNextFrag(task, false);
        }

        int totalSent = 0;
        // 循环条件:在途字节未达到上限
        while(inFlightBytes < maxInFlightBytes) {
            int sent = 0;
            lock.lock();
            try {
                if (inFlightBytes <= maxInFlightBytes) {
                    sent = sendNextFrag(task, true);
                }
            } finally {
                lock.unlock();
            }
            // The budget can be overshot by up to one fragment. For example, with a 2097152 cap,
            // 1800000 bytes in flight and 524288-byte fragments, one more fragment raises the
            // total to 2324288, and then the loop test stops.
            totalSent += sent;
            if (sent <= 0) {
                break;
            }
        }
        return totalSent;
    }

    /**
     * Admits a task. A stream task joins sendingTasks at once and is prepared on the worker thread
     * after 1000 ms. A regular task starts when no other regular task is sending or the budget has
     * room; otherwise it waits in pendingTasks for drainPending.
     */
    public final void submit(final UploadTask task)
    {
        if (task.stopped)
        {
            sendingTasks.add(task);
            workerHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    prepare(UploadManager.this, task);
                }
            }, 1000L);
            LwpLog.logInfoFormatted("[upload] %s %s, add to stream upload", new Object[] {
                task.uploadId, task.fileName
            });
        } else
        {
            lock.lock();
            try {
                // Counts regular tasks by subtracting the stream tasks from the list size, as
                // drainPending does.
                int current = sendingTasks.size();
                Iterator iterator = sendingTasks.iterator();
                do
                {
                    if (!iterator.hasNext())
                    {
                        break;
                    }
                    UploadTask uploadtask = (UploadTask)iterator.next();
                    if (uploadtask.stopped)
                    {
                        current--;
                    }
                } while (true);
                if (current < 1 || inFlightBytes < maxInFlightBytes) {
                    workerHandler.post(new TaskRunnable(this, task));
                    sendingTasks.add(task);
                    LwpLog.logInfoFormatted("[upload] %s %s, add to upload", new Object[]{
                            task.uploadId, task.fileName
                    });
                } else {
                    pendingTasks.add(task);
                    LwpLog.logInfoFormatted("[upload] %s %s, add to pending queue", new Object[]{
                            task.uploadId, task.fileName
                    });
                }
            } finally {
                lock.unlock();
            }
        }
    }

    /**
     * Reads the task's next fragment and sends it, returning the fragment's length, or 0 when
     * nothing was sent. regularTask is true when startUpload calls it for a regular task and false
     * for a stream task.
     */
    public final int sendNextFrag(UploadTask uploadtask, boolean regularTask)
    {
        long sentBytes = uploadtask.sentBytes;
        try {
            UploadTask.FragmentData fragmentdata = uploadtask.nextFragment();
            int fragLength;
            // With no fragment left, a regular task commits only when uploadedFrags has every bit
            // set from 0 to ceil(fileLength / fragSize) - 1. Otherwise some fragments still await
            // replies and 0 is returned. A stream task just waits for the observer to report more
            // data.
            if (fragmentdata == null || fragmentdata.data == null) {
                if (regularTask) {
                    int fragCount = (int) (uploadtask.fileLength / uploadtask.fragSize);
                    if (uploadtask.fileLength % uploadtask.fragSize != 0L)
                        fragCount++;
                    int index;
                    for (index = 0; index < fragCount; index++)
                        if (!uploadtask.uploadedFrags.get(index)) {
                            LwpLog.logInfoFormatted("[upload] %s, no available frag", new Object[]{
                                    uploadtask.uploadId
                            });
                            return 0;
                        }
                    commit(uploadtask);
                } else {
                    LwpLog.logInfoFormatted("[upload] %s, stream upload wait next frag", new Object[]{
                            uploadtask.uploadId
                    });
                }
                return 0;
            }

            Request request;
            if (uploadtask.fastUpload) {
                request = Request.create("/r/FileUpload/frag");
                FragRequest fragRequest = new FragRequest();
                fragRequest.partNumber = fragmentdata.index;
                fragRequest.uploadId = uploadtask.uploadId;
                fragRequest.mediaId = uploadtask.serverMessage;
                fragRequest.body = fragmentdata.data;
                request.addHeader("dt", "p");
                Encoder encoder = new Encoder();
                try {
                    encoder.writeObject(fragRequest);
                } catch (Throwable ex) {
                    LwpLog.logErrorWithThrowable("to msgPack bytes exception", ex);
                }
                request.body = encoder.buffer.toByteArray();
            } else {
                request = Request.create("/up/frag");
                // The legacy frag up-req is the upload id, the fragment index and the media type
                // name joined by semicolons, with the raw fragment bytes as the body.
                request.setHeader("up-req", (new StringBuilder()).append(uploadtask.uploadId).append(";").append(fragmentdata.index).append(";").append(MediaTypes.typeName(uploadtask.mediaType)).toString());
                if (sentBytes > 0L) {
                    request.setHeader("uip", Long.toString(sentBytes));
                }
                addConversationId(request, uploadtask.uploadUrl);
                request.body = fragmentdata.data;
            }
            fragLength = fragmentdata.data.length;
            // Only regular tasks count toward inFlightBytes, matching the release in
            // handleResponse.
            if (!uploadtask.stopped) {
                lock.lock();
                try {
                    inFlightBytes = inFlightBytes + fragLength;
                } finally {
                    lock.unlock();
                }
            }
            request.slotFor(AttributeKeys.slaver).set(Boolean.valueOf(true));
            if (uploadtask.isValidMedia) {
                request.slotFor(AttributeKeys.skipZip).set(Boolean.valueOf(true));
            }
            LwpLog.logInfoFormatted("[upload] upload sendFrag %s", request.getMidString());
            sendRequest(request, new UploadCallback(request, uploadtask, fragmentdata), uploadtask, fragmentdata.index);
            return fragLength;
        } catch (IOException ex) {
            LwpLog.logErrorWithThrowable("[upload] " + uploadtask.uploadId + ", startUpload Exception ", ex);
            UploadError.UploadErrorBase uploaderror;
            if (uploadtask.filePath == null || !(new File(uploadtask.filePath)).exists()) {
                uploaderror = UploadError.fileNotFound;
            } else {
                uploaderror = UploadError.readError;
            }
            uploadtask.fail(uploaderror);
            sendingTasks.remove(uploadtask);
            return 0;
        }
    }

    /**
     * Registers this manager with RequestDispatcher and starts the uploadWorker thread whose
     * looper backs workerHandler. The budget cap is fixed here and does not change afterwards.
     */
    public UploadManager() {
        lock = new ReentrantLock();
        observers = new ConcurrentHashMap();
        pendingTasks = new LinkedBlockingQueue();
        maxInFlightBytes = DeviceInfo.isDisabled() ? 1048576 : 2097152;
        inFlightBytes = 0;
        RequestDispatcher.addListener(this);
        HandlerThread handlerthread = new HandlerThread("uploadWorker");
        handlerthread.start();
        workerHandler = new Handler(handlerthread.getLooper());
        sendingTasks = new CopyOnWriteArrayList();
    }
}
