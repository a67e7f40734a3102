/*
 * Writes trace lines to a file logger under a trace id that startTrace obtains from TraceId and
 * endTrace releases. The bridge, info and error calls first check that a trace id exists, then
 * buildAndWriteLog either writes at once or posts the write to the "Trace" thread group. buildLog
 * formats one space-separated line into a pooled buffer, and doBuildAndWriteLog copies it into a
 * pooled array for the logger, reopening the logger once if it is closed. Static init must run
 * first so fully released ids are dropped and the thread group is set up. Errors are rethrown
 * unless the running mode is 4.
 */
package com.alibaba.doraemon.impl.trace;

import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.image.memory.PoolFactory;
import com.alibaba.doraemon.image.memory.PooledByteBuffer;
import com.alibaba.doraemon.image.memory.PooledByteBufferOutputStream;
import com.alibaba.doraemon.log.FileLogger;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.trace.Trace;
import com.alibaba.doraemon.utils.ByteArrayPool;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.concurrent.Callable;

public class TraceImpl implements Trace {

    /**
     * Also names the thread group that receives every posted write.
     */
    private static final String TAG = "Trace";
    protected static final String WRITE_TO_FILE_LOG_B = "B";
    protected static final String WRITE_TO_FILE_LOG_I = "I";
    protected static final String WRITE_TO_FILE_LOG_E = "E";
    protected static final String WRITE_TO_FILE_LOG_T = "T";

    protected static final String TRACE_DIR = "trace";

    /**
     * Messages longer than this many characters are cut by cutOverLengthString.
     */
    private static final int TRACE_MAX_LENGTH = 3000;

    /**
     * Single-space field separator; buildLog writes it twice after the log type, which leaves an
     * empty field there.
     */
    protected static final byte[] LOG_ITEM_SEPARATOR = " ".getBytes();
    protected static final byte[] LF_BYTES = "\n".getBytes();

    protected static TraceIdTransmitter sTraceIdTransmitter = new TraceIdTransmitter();

    /**
     * Shared by all instances; it records each started trace so startTrace can find references
     * whose endTrace never ran.
     */
    private static TraceRefChecker sTraceRefChecker = new TraceRefChecker();

    /**
     * Set by startTrace and reused by doBuildAndWriteLog to reopen the logger after
     * FLClosedException.
     */
    private String mCategory = null;
    /**
     * Created lazily by startTrace or fillAll2OutputStream, and replaced when a write finds it
     * closed.
     */
    private FileLoggerWrapper mFileLogger;
    /**
     * Non-empty only between startTrace and endTrace; every log method requires it.
     */
    private String mTraceId;
    /**
     * A non-null value marks an active trace, so a second startTrace returns before taking another
     * reference.
     */
    private TraceIdReference mTraceIdRef;
    /**
     * Read once in init and stays false until then; only info calls can use it.
     */
    private static boolean sIsInfoUserWorkThreadEnabled;

    public static void init() {
        // The listener drops a trace id from the shared map once both its transfer count and ref
        // count are zero; the switch picks the map, and only the V2 path skips a null id.
        TraceIdReference.addListener(new TraceIdReference.TraceIdRefListener() {

            @Override
            public void onTraceIdRefChanged(final TraceIdReference traceIdRef) {
                if (0 == traceIdRef.getTransferRefCount() && 0 == traceIdRef.getRefCount()) {
                    String traceId = traceIdRef.getTraceId();
                    if (DoraemonSwitch.traceLockOpt()) {
                        if (null != traceId) {
                            TraceId.sTraceIdRefsV2.remove(traceId);
                        }
                    } else {
                        TraceId.sTraceIdRefs.remove(traceId);
                    }
                }
            }

        });

        sIsInfoUserWorkThreadEnabled = DoraemonSwitch.isTraceInfoForceUseWorkThread();
        initTraceThreadGroup();
    }

    public static void initTraceThreadGroup() {
        com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
        thread.addThread2Group(TAG);
        // One concurrent task per group, so queued trace writes run one at a time.
        thread.setGroupConcurrents(1);
    }

    private void buildAndWriteLog(final String traceId, final String logType, final boolean inWorkThread, final String... msgs) {
        if (null == msgs) {
            return;
        }

        // Main-thread calls are always posted to the trace thread. Other threads write inline
        // unless both inWorkThread and the switch are set, e.g. info(true, ...) from a background
        // thread with the switch on is posted, while error(...) from the same thread writes
        // inline.
        if ((inWorkThread && sIsInfoUserWorkThreadEnabled) || Looper.getMainLooper().getThread() == Thread.currentThread()) {
            getTraceThread().start(new Runnable() {

                @Override
                public void run() {
                    if (DoraemonSwitch.modifyTraceThreadPriority()) {
                        // The worker's own priority is saved, lowered to lowest for the write,
                        // then restored.
                        int oldPriority = android.os.Process.getThreadPriority(android.os.Process.myTid());
                        android.os.Process.setThreadPriority(android.os.Process.myTid(), android.os.Process.THREAD_PRIORITY_LOWEST);
                        doBuildAndWriteLog(traceId, logType, msgs);
                        android.os.Process.setThreadPriority(android.os.Process.myTid(), oldPriority);
                    } else {
                        doBuildAndWriteLog(traceId, logType, msgs);
                    }
                }

            });
        } else {
            doBuildAndWriteLog(traceId, logType, msgs);
        }
    }

    /**
     * Passes false, so bridge and error calls leave the calling thread only when it is the main
     * thread.
     */
    private void buildAndWriteLog(final String traceId, final String logType, final String... msgs) {
        buildAndWriteLog(traceId, logType, false, msgs);
    }

    private PooledByteBuffer buildLog(final String traceId, final String logType, final String... msgs) {
        String logTag = "";
        String logMsg = "";
        String errCodeStr = "";

        if (msgs != null) {
            // One element gives the message, two add the tag, and three or more add the error
            // code; extra elements are ignored. The callers pass at least one element.
            switch (msgs.length) {
                case 1:
                    logMsg = msgs[0];
                    break;
                case 2:
                    logMsg = msgs[0];
                    logTag = msgs[1];
                    break;
                default:
                    logMsg = msgs[0];
                    logTag = msgs[1];
                    errCodeStr = msgs[2];
                    break;
            }
        }

        PooledByteBuffer pooledByteBuffer = null;

        // A null message yields a null buffer, so nothing is written.
        if (logMsg != null) {

            PooledByteBufferOutputStream pooledByteBufferOutputStream = null;
            try {
                String cutOverLengthLogMsg = cutOverLengthString(logMsg);
                // The initial stream capacity is 1024 bytes, or 3000 when the cut message exceeds
                // 1024 characters.
                int bufferSize = (cutOverLengthLogMsg.length() > 1024 ? 3000 : 1024);
                pooledByteBufferOutputStream = PoolFactory.getInstance().getPooledByteBufferFactory().newOutputStream(bufferSize);
                if (null != pooledByteBufferOutputStream) {
                    // Line layout is "date traceId tag type  message errCode\n"; e.g. message "x"
                    // with tag "t" gives "<date> <id> t I  x \n" when no error code is given.
                    pooledByteBufferOutputStream.write(CommonUtils.getDateStringWithMillis(System.currentTimeMillis()).getBytes());
                    pooledByteBufferOutputStream.write(LOG_ITEM_SEPARATOR);
                    pooledByteBufferOutputStream.write(traceId.getBytes());
                    pooledByteBufferOutputStream.write(LOG_ITEM_SEPARATOR);
                    pooledByteBufferOutputStream.write(logTag.getBytes());
                    pooledByteBufferOutputStream.write(LOG_ITEM_SEPARATOR);
                    pooledByteBufferOutputStream.write(logType.getBytes());
                    pooledByteBufferOutputStream.write(LOG_ITEM_SEPARATOR);
                    pooledByteBufferOutputStream.write(LOG_ITEM_SEPARATOR);
                    pooledByteBufferOutputStream.write(cutOverLengthLogMsg.getBytes());
                    pooledByteBufferOutputStream.write(LOG_ITEM_SEPARATOR);
                    pooledByteBufferOutputStream.write(errCodeStr.getBytes());
                    pooledByteBufferOutputStream.write(LF_BYTES);
                    // The buffer is taken before the finally block closes the stream.
                    pooledByteBuffer = pooledByteBufferOutputStream.toByteBuffer();
                }
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (null != pooledByteBufferOutputStream) {
                    pooledByteBufferOutputStream.close();
                }
            }
        }
        return pooledByteBuffer;
    }

    private String cutOverLengthString(String str) {
        // Example: a 3500-character string keeps its first 3000 characters followed by " ...(hide
        // 500)".
        if (str.length() > TRACE_MAX_LENGTH) {
            long hidden = str.length() - TRACE_MAX_LENGTH;
            DDStringBuilder sb = DDStringBuilderProxy.getDDStringBuilder();
            sb.append(str.substring(0, TRACE_MAX_LENGTH));
            sb.append(" ...(hide ");
            sb.append(hidden);
            sb.append(")");
            str = sb.toString();
        }
        return str;
    }

    private void doBuildAndWriteLog(final String traceId, final String logType, final String... msgs) {
        try {
            PooledByteBuffer pooledByteBuffer = this.buildLog(traceId, logType, msgs);

            if (pooledByteBuffer != null) {
                byte[] traceBytes = null;
                try {
                    int size = pooledByteBuffer.size();
                    // The byte count is passed separately to traceLog rather than taken from the
                    // pooled array's length.
                    traceBytes = ByteArrayPool.getBuf(size);
                    pooledByteBuffer.read(0, traceBytes, 0, size);
                    try {
                        mFileLogger.traceLog(traceBytes, size);
                    } catch (FileLogger.FLClosedException e) {
                        // Reopens the logger with the category from startTrace and retries once; a
                        // second failure is only printed.
                        mFileLogger = FileLoggerWrapper.getFileLogger(Doraemon.getContext(), TRACE_DIR, mCategory);
                        try {
                            mFileLogger.traceLog(traceBytes, size);
                        } catch (FileLogger.FLClosedException e1) {
                            e1.printStackTrace();
                        }
                    }
                } finally {
                    // Both pooled resources are returned even when the write throws.
                    if (traceBytes != null) {
                        ByteArrayPool.returnBuf(traceBytes);
                    }
                    pooledByteBuffer.close();
                }
            }
        } catch (Throwable t) {
            // For posted writes this rethrow happens on the trace worker thread, not in the
            // caller.
            if (4 != Doraemon.getRunningMode()) {
                throw new RuntimeException(t);
            }
        }
    }

    /**
     * Each call re-adds the thread artifact to the "Trace" group at NORMAL priority before
     * buildAndWriteLog starts work on it.
     */
    public static com.alibaba.doraemon.threadpool.Thread getTraceThread() {
        com.alibaba.doraemon.threadpool.Thread thread = ((com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD"));
        thread.addThread2Group(TAG);
        thread.setPriority(Priority.NORMAL);
        return thread;
    }

    @Override
    public void bridge(String logTag, String logMsg) {
        if (TextUtils.isEmpty(mTraceId)) {
            if (4 != Doraemon.getRunningMode()) {
                throw new RuntimeException("You should call startTraceLog firstly !!");
            }
        } else {
            // The arguments are passed in this order, so logTag lands in the message field and
            // logMsg in the tag field.
            buildAndWriteLog(mTraceId, WRITE_TO_FILE_LOG_B, logTag, logMsg);
        }
    }

    @Override
    public void bridgeFrom(String logTag) {
        if (TextUtils.isEmpty(mTraceId)) {
            if (4 != Doraemon.getRunningMode()) {
                throw new RuntimeException("You should call startTraceLog firstly !!");
            }
        } else {
            String from = mTraceId;
            // Writes logTag as the message and the current trace id as the tag field.
            buildAndWriteLog(mTraceId, WRITE_TO_FILE_LOG_B, logTag, from);
        }
    }

    @Override
    public void bridgeTo(String logTag) {
        if (TextUtils.isEmpty(mTraceId)) {
            if (4 != Doraemon.getRunningMode()) {
                throw new RuntimeException("You should call startTraceLog firstly !!");
            }
        } else {
            String from = mTraceId;
            // Writes the current trace id as the message and logTag as the tag field.
            buildAndWriteLog(from, WRITE_TO_FILE_LOG_B, from, logTag);
        }
    }

    @Override
    public void endTrace() {
        try {
            if (mTraceIdRef != null) {
                sTraceRefChecker.endRef(this);
                // The thread's trace id is cleared only when this release brings the count to
                // zero; mTraceIdRef is nulled so a repeated endTrace only clears mTraceId.
                if (0 == mTraceIdRef.decRef()) {
                    TraceId.setThreadTraceId(null);
                }
                mTraceIdRef = null;
            }
            mTraceId = null;
        } catch (Throwable t) {
            if (4 != Doraemon.getRunningMode()) {
                throw new RuntimeException(t);
            }
        }
    }

    @Override
    public void error(final String... msgs) {
        // Empty calls return silently, before the trace id check, so they never throw.
        if (null == msgs || msgs.length == 0) {
            return;
        }

        if (TextUtils.isEmpty(mTraceId)) {
            if (4 != Doraemon.getRunningMode()) {
                throw new RuntimeException("You should call startTraceLog firstly !!");
            }
        } else {
            buildAndWriteLog(mTraceId, WRITE_TO_FILE_LOG_E, msgs);
        }
    }

    @Override
    public void fill2OutputStream(OutputStream os, String category, int flag, Date startDate, Date endDate) {
        try {
            // Only flags 0 and 1 (or negative values) pass; in mode 4 the rejection is swallowed.
            if (flag > 1) {
                throw new RuntimeException("the trace level is not supported");
            }
            // Opens a logger for the given category without touching mFileLogger.
            FileLoggerWrapper log = FileLoggerWrapper.getFileLogger(Doraemon.getContext(), TRACE_DIR, category);
            if (null != log) {
                log.cloneLog(startDate, endDate, flag, os);
            }
        } catch (Throwable t) {
            if (4 != Doraemon.getRunningMode()) {
                throw new RuntimeException(t);
            }
        }
    }

    @Override
    public void fillAll2OutputStream(String category, OutputStream os, int flag, Date startDate, Date endDate) {
        try {
            // An existing mFileLogger is kept even if it was opened for another category; the
            // requested category still goes to cloneAllLog.
            if (mFileLogger == null) {
                mFileLogger = FileLoggerWrapper.getFileLogger(Doraemon.getContext(), TRACE_DIR, category);
            }

            if (null != mFileLogger) {
                mFileLogger.cloneAllLog(category, startDate, endDate, flag, os);
            }
        } catch (Throwable t) {
            if (4 != Doraemon.getRunningMode()) {
                throw new RuntimeException(t);
            }
        }
    }

    @Override
    public void info(boolean inWorkThread, String... msgs) {
        if (null == msgs || msgs.length == 0) {
            return;
        }

        if (TextUtils.isEmpty(mTraceId)) {
            if (4 != Doraemon.getRunningMode()) {
                throw new RuntimeException("You should call startTraceLog firstly !!");
            }
        } else {
            // inWorkThread only matters when called off the main thread, as described in
            // buildAndWriteLog.
            buildAndWriteLog(mTraceId, WRITE_TO_FILE_LOG_I, inWorkThread, msgs);
        }
    }

    @Override
    public void info(final String... msgs) {
        info(false, msgs);
    }

    @Override
    public Message obtainMessage(Runnable r) {
        // Delegates to TraceIdTransmitter.
        return TraceIdTransmitter.obtainMessage(r);
    }

    @Override
    public void startTrace(String tag, String category, final String... msgs) {
        // Category and logger are set before the early return, so they change even while a trace
        // is already active.
        mCategory = category;
        if (mFileLogger == null) {
            mFileLogger = FileLoggerWrapper.getFileLogger(Doraemon.getContext(), TRACE_DIR, mCategory);
        }

        if (null != mTraceIdRef) {
            return;
        }

        // Takes a new reference, publishes its id as the thread's trace id, and registers it with
        // the checker under tag.
        mTraceIdRef = TraceId.getTraceIdRef(null, "s");
        mTraceId = mTraceIdRef.getTraceId();
        mTraceIdRef.incRef();
        TraceId.setThreadTraceId(mTraceId);
        sTraceRefChecker.startRef(tag, mTraceIdRef, this);

        // 检查是否有漏调用endTrace的情形
        for (TraceIdReference traceIdRef : sTraceRefChecker.checkRef()) {
            // Each leaked reference loses one count. In mode 1 the first leak throws and later
            // leaks are left unprocessed; otherwise a T line naming the leaked tag is written
            // under the new trace id.
            traceIdRef.decRef();
            if (Doraemon.MODE_DEBUG == Doraemon.getRunningMode()) {
                throw new RuntimeException("traceErr: " + traceIdRef.getTag() + " should call endTrace !");
            } else {
                buildAndWriteLog(mTraceId, WRITE_TO_FILE_LOG_T, "traceErr: " + traceIdRef.getTag() + " should call endTrace !");
            }
        }
    }

    @Override
    public Callable<?> wrapCallable(Callable<?> target) {
        // Delegates to TraceIdTransmitter, as wrapRunnable does.
        return TraceIdTransmitter.wrapCallable(target);
    }

    @Override
    public Runnable wrapRunnable(Runnable target) {
        return TraceIdTransmitter.wrapRunnable(target);
    }

}
