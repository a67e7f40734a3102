/*
 * Buffers log bytes for one category in an Android MemoryFile and appends them, off the caller's
 * thread, to an hourly log file under external storage or, failing that, the app's private files
 * directory. Callers go through log, which grows the buffer from 16 KB toward 2 MB and hands a
 * full buffer to asyncWriteLog2File. A Handler message armed 3 seconds after the first buffered
 * write runs asyncforceFlush for partly filled buffers. All file work goes through
 * executeSerially, so writes, cleanup and reads run in the order they were queued. An optional
 * LogContext header is written before buffered bytes, size limits throttle logging and prune old
 * files, and after close, log throws FLClosedException.
 */
package com.alibaba.doraemon.log;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.MemoryFile;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.utils.FileUtils;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

public class FileLogger implements Handler.Callback {
    private final static String TAG = "FileLogger";
    /**
     * 30 minutes in milliseconds; while mReachLimit is set, isLogFileWritable lets at most one log
     * call through per this interval.
     */
    private static final int CHECK_LOG_FILE_INTERVAL = 30 * 60 * 1000;
    /**
     * Hard cap of 100 MB: a file larger than this always counts as over the limit, even for a
     * module in mWhiteList.
     */
    private static final int MAX_LOG_FILE_SIZE_LIMIT = 100 * 1024 * 1024;
    private static final int WRITE_BUFF = 4096;

    /**
     * Modules whose file may grow past mMaxLogFileSize without being throttled, up to
     * MAX_LOG_FILE_SIZE_LIMIT; isReachLimit checks it against mModule.
     */
    private static final Set<String> mWhiteList = new HashSet<String>(2);
    static {
        mWhiteList.add("im");
        mWhiteList.add("doraemon");
        mWhiteList.add("JsApi");
        mWhiteList.add("msg_transfer");
        mWhiteList.add("mozi_conf");
        mWhiteList.add("gaea_config");
    }

    /**
     * Set by createStorageDir to SDCARD_TYPE or APP_FOLDER_TYPE; isNeedDel uses it to choose
     * between mSDKeepCounts and mAPPKeepCounts.
     */
    private int mStorageType = 0;
    private static final int SDCARD_TYPE = 0;
    private static final int APP_FOLDER_TYPE = 1;
    /**
     * Bounds for mBufSize: log doubles it up to mBufferMaxSize when a buffer overflows, and
     * asyncforceFlush halves it toward mBufferMinSize when a flush finds the buffer under-filled.
     */
    private int mBufferMinSize;
    private int mBufferMaxSize;

    /**
     * What-code of the delayed flush message; handleMessage answers any message with
     * asyncforceFlush, whatever its code.
     */
    public static final int LOGGER_MSG = 0;

    /**
     * Pairs the current hourly file with its append channel; getLogFileWriter replaces both when
     * the hour's name changes, the channel is closed or the file has disappeared.
     */
    public class OpenedFile {
        public File mFile;
        public FileChannel mFileChannel;
    }

    /**
     * Set only by createStorageDir as root dir plus category; clearExpiredFiles, queued by the
     * constructor, is the first task to set it, and later writes, cleanup and size checks read it.
     */
    private String mStorageDir = null;
    private String mRootDir = null;
    private String mCategory = null;
    private String mModule = null;
    private OpenedFile mOpenedFile;
    /**
     * Days of files kept by clearExpiredFiles: 10 on external storage, 3 in the app's private
     * directory.
     */
    private int mSDKeepCounts = 10;
    private int mAPPKeepCounts = 3;
    /**
     * mBufSize is the target capacity of the next MemoryFile; mMemoryFileSize counts the bytes
     * written into the current one.
     */
    private int mBufSize;
    private int mMemoryFileSize;
    private MemoryFile mMemoryFile;
    private OutputStream mMFOutputStream;
    private volatile boolean mIsClosed = false;

    private Context mContext;

    /**
     * Default namer: one file per hour, named by the "yyyy-MM-dd-HH" pattern plus ".log".
     */
    private LogFileNameFromDate mLogFileNamer = new LogFileNameFromDate() {
        private final SimpleDateFormat mFileNameSdf = new SimpleDateFormat("yyyy-MM-dd-HH");
        @Override
        public Date parseDateFromName(String name) {
            if (name == null) {
                return null;
            }

            try {
                // Everything from the first dot on is cut off so the ".log" suffix is not parsed;
                // a name without a dot is parsed whole, and an unparsable name yields null.
                int index = name.indexOf(".");
                String dateStr = name;
                if (index != -1) {
                    dateStr = name.substring(0, index);
                }
                return mFileNameSdf.parse(dateStr);
            } catch (Exception e) {
                Log.e(TAG, "parse time error");
            }
            return null;
        }

        @Override
        public String getNameFromDate(Date date) {
            // A null date yields an empty name.
            if (date == null) {
                return "";
            }
            return mFileNameSdf.format(date) + ".log";
        }

        @Override
        public boolean containsFile(Date min, Date max, String name) {
            Date date = parseDateFromName(name);
            if (date == null) {
                return false;
            }

            // Both ends are inclusive, and the comparison uses the hour the file starts at: with
            // min at 10:30 the file for 10:00 is excluded even though it holds entries after
            // 10:30.
            return !(date.before(min) || date.after(max));
        }
    };

    /**
     * Tasks waiting for the serial drainer; the queue's monitor also guards mSeriallyExcutor, so
     * offering a task and deciding whether to start a drainer happen as one step.
     */
    private final Queue<Runnable> mRunnableQueue = new ConcurrentLinkedQueue<Runnable>();
    private Executor mFLExecutor;
    /**
     * When false (closeSeriallySupport), tasks go straight to mFLExecutor and their order depends
     * on that executor alone.
     */
    private boolean mSeriallySupport = true;
    private SeriallyExecutor mSeriallyExcutor;

    /**
     * Capacity of the current MemoryFile, 0 when creating it failed; log writes only while the
     * count does not exceed it.
     */
    private int mCurrentMemoryFileCountLimit;
    /**
     * mMaxLogFileSize of 0 turns the per-file checks in isReachLimit off; mMaxTotalFileSize of 0
     * turns pruning in clearOldFilesBySizeLimit off.
     */
    private int mMaxLogFileSize;
    private long mMaxTotalFileSize;
    /**
     * mReachLimit is changed only through switchReachLimitState and makes log throttle;
     * mLastWriteFileTime is the elapsedRealtime of the last call let through while throttled.
     */
    private boolean mReachLimit;
    private long mLastWriteFileTime;

    /**
     * 日志容器
     *
     */
    public class LogContext {
        /**
         * Header text written before buffered bytes; syncWriteLog2File sets mLogContextStat once
         * it has written the header, and from then on appendContext also logs each appended piece.
         */
        public String mLogContextString;
        public boolean mLogContextStat = false;
    }
    private LogContext mLogContext;

    /**
     * Does nothing until logContext has created a context. Once the header is on disk, new text
     * also goes through log so it reaches the current file, and it is always appended to the
     * header string so a fresh empty file repeats the whole text.
     */
    public synchronized void appendContext(String s) throws FLClosedException {
        if (s == null || mLogContext == null) return;
        if (mLogContext.mLogContextStat) {
            log(s);
        }

        if (mLogContext.mLogContextString != null) {
            mLogContext.mLogContextString = mLogContext.mLogContextString + s;
        } else {
            mLogContext.mLogContextString = s;
        }
    }

    /**
     * Optional subdirectory under the logs root; an empty string means files go directly under it.
     */
    private final String mDir;

    private Handler mHandler;
    /**
     * Default pool allocates a new array per request and ignores returned ones; setBytePool can
     * swap in a pool that recycles.
     */
    private BytePool mBytePool = new BytePool() {
        @Override
        public byte[] getBuf(int size) {
            return new byte[size];
        }

        @Override
        public void returnBuf(byte[] buf) {
        }
    };

    /**
     * Only one instance runs at a time; it drains mRunnableQueue on an mFLExecutor thread, so
     * queued tasks never overlap.
     */
    public class SeriallyExecutor implements Runnable {
        @Override
        public void run() {
            // make sure consume all the runnable in the queue
            while (true) {
                Runnable runnable = mRunnableQueue.poll();
                // The queue is polled again under its lock because executeSerially offers and
                // tests mSeriallyExcutor under the same lock: a task offered after the first empty
                // poll is either found here or sees mSeriallyExcutor cleared and starts a new
                // drainer, so no task is left in the queue.
                if (runnable == null) {
                    synchronized (mRunnableQueue) {
                        runnable = mRunnableQueue.poll();
                        if (runnable == null) {
                            mSeriallyExcutor = null;
                        }
                    }

                    if (runnable == null) {
                        break;
                    }
                }

                runnable.run();
            }
        }
    }

    /**
     * Thrown by log once close has run.
     */
    public static class FLClosedException extends Exception {
        public FLClosedException(final String detailMessage) {
            super(detailMessage);
        }
    }

    /**
     * Uses an empty dir, so files go directly under the logs root.
     */
    public FileLogger(Executor fLExcutor, String category, Context context)  {
        this(fLExcutor, "", category, context);
    }

    /**
     * Uses the default hourly namer and no module, so mWhiteList never exempts this logger.
     */
    public FileLogger(Executor fLExcutor, String dir, String category, Context context)  {
        this(fLExcutor, dir, category, context, null, null);
    }

    /**
     * mCategory must be set before resetMemoryFile, which uses it in the MemoryFile name, and a
     * custom namer is installed before clearExpiredFiles is queued so cleanup parses names with
     * it.
     */
    public FileLogger(Executor fLExecutor, String dir, String category, Context context, LogFileNameFromDate logFileNameFromDate, String module) {
        mFLExecutor = fLExecutor;
        mCategory = category;
        mModule = module;
        mContext = context;
        mDir = dir;
        mBufferMinSize = 16 * 1024;
        mBufferMaxSize =  2 * 1024 * 1024;

        // Must run before any log call, which posts the delayed flush message to mHandler.
        initHandler();

        mBufSize = mBufferMinSize;
        mMemoryFileSize = 0;
        // The first buffer holds 16 KB.
        resetMemoryFile(mBufSize);

        if (logFileNameFromDate != null) {
            mLogFileNamer = logFileNameFromDate;
        }

        // Also resolves mStorageDir, which getLogFileWriter needs before the first write.
        clearExpiredFiles();
    }

    public void setBytePool(BytePool bytePool) {
        mBytePool = bytePool;
    }

    /**
     * Starts a drainer only when none is running; otherwise the running drainer picks the new task
     * up from the queue.
     */
    private void executeSerially(Runnable runnable) {
        if (mSeriallySupport) {
            synchronized (mRunnableQueue) {
                mRunnableQueue.offer(runnable);
                if (mSeriallyExcutor == null) {
                    mSeriallyExcutor = new SeriallyExecutor();
                    mFLExecutor.execute(mSeriallyExcutor);
                }
            }
        } else {
            mFLExecutor.execute(runnable);
        }
    }

    private void initHandler() {
        // Flush messages go to the FLHandlerThread looper when the switch is on and that looper
        // exists; otherwise to the main looper, where handleMessage and asyncforceFlush then run
        // on the main thread.
        if (DoraemonSwitch.isEnableTraceFLHandleThread()) {
            Looper looper = FLHandlerThread.getInstance().getLooper();
            if (looper != null) {
                mHandler = new Handler(looper, this);
                return;
            }
            mHandler = new Handler(Looper.getMainLooper(), this);
        } else {
            mHandler = new Handler(Looper.getMainLooper(), this);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        asyncforceFlush();
        return true;
    }

    /**
     * Ownership of memFile passes to the queued task, which closes it after writing, so callers
     * must start a new MemoryFile rather than reuse this one.
     */
    private void asyncWriteLog2File(final MemoryFile memFile, final int memFileSize, final LogContext logContext) {
        if (memFile == null) {
            return;
        }

        executeSerially(new Runnable() {
            @Override
            public void run() {
                // Drops this worker thread to the lowest priority for the write and then restores
                // the priority it had before.
                if (DoraemonSwitch.modifyTraceThreadPriority()) {
                    int priority = Process.getThreadPriority(Process.myTid());
                    Process.setThreadPriority(Process.myTid(), Process.THREAD_PRIORITY_LOWEST);
                    syncWriteLog2File(memFile, memFileSize, logContext);
                    Process.setThreadPriority(Process.myTid(), priority);
                } else {
                    syncWriteLog2File(memFile, memFileSize, logContext);
                }
            }
        });
    }

    /**
     * Runs on the executor thread; the size and context are captured by the caller so later
     * changes to the fields do not affect this write.
     */
    private void syncWriteLog2File(MemoryFile memFile, int memFileSize, LogContext logContext) {
        if (memFile == null) {
            return;
        }

        // Without an open channel nothing is written.
        FileChannel fc = getLogFileWriter();
        if (fc == null) {
            return;
        }

        byte[] buf = null;
        byte[] chunkBuf = null;
        InputStream inputStream = null;
        try {
            // The header goes in when the file is still empty, so each hourly file starts with it,
            // or when this context has not been written yet; marking it written keeps later
            // flushes into the same file from repeating it.
            if (fc.size() <= 0 || (logContext != null && !logContext.mLogContextStat)) {
                if (logContext != null && !TextUtils.isEmpty(logContext.mLogContextString)) {
                    fc.write(ByteBuffer.wrap(logContext.mLogContextString.getBytes()));
                }
                if (logContext != null) {
                    logContext.mLogContextStat = true;
                }
            }

            inputStream = memFile.getInputStream();
            // The whole buffered content is copied into one array sized to memFileSize, the byte
            // count log recorded for this MemoryFile.
            buf = mBytePool.getBuf(memFileSize);
            inputStream.read(buf, 0, memFileSize);

            // large buffers are written in 4 KB chunks
            if (memFileSize > WRITE_BUFF && DoraemonSwitch.isLoggerWriteBufferOpt()) {
                InputStream stream = new ByteArrayInputStream(buf, 0, memFileSize);
                chunkBuf = mBytePool.getBuf(WRITE_BUFF);
                while (true) {
                    int size = stream.read(chunkBuf);
                    if (size == -1) {
                        break;
                    }
                    ByteBuffer src = ByteBuffer.wrap(chunkBuf, 0, size);
                    // FileChannel.write may write fewer bytes than remain, so each chunk is
                    // rewritten until drained.
                    while (src.hasRemaining()) {
                        fc.write(src);
                    }
                }
            } else {
                fc.write(ByteBuffer.wrap(buf, 0, memFileSize));
            }
        } catch (Throwable e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Closing memFile frees its shared memory; both pool buffers go back whether or not
            // the write succeeded, so returnBuf can receive null when getBuf was never reached.
            memFile.close();
            mBytePool.returnBuf(buf);
            if (chunkBuf != null) {
                mBytePool.returnBuf(chunkBuf);
            }
        }

        // After close, the task writing the final buffer also closes the channel so the file
        // handle is released.
        if (mIsClosed && mOpenedFile != null) {
            if (mOpenedFile.mFileChannel != null) {
                try {
                    mOpenedFile.mFileChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the append channel for the current hour's file under mStorageDir, reopening it when
     * needed; the limit checks here only log a warning, while throttling happens in log through
     * mReachLimit.
     */
    private FileChannel getLogFileWriter() {
        Date now = new Date();
        String fName = mLogFileNamer.getNameFromDate(now);

        File file = null;

        // endsWith compares just the hourly name, so a change of hour forces a new file.
        if (mOpenedFile == null || (file = mOpenedFile.mFile) == null || !file.getAbsolutePath().endsWith(fName)
                || mOpenedFile.mFileChannel == null || !mOpenedFile.mFileChannel.isOpen()
                || !mOpenedFile.mFile.exists()) {

            if (mOpenedFile == null) {
                mOpenedFile = new OpenedFile();
            }

            // The old channel is closed before the field is overwritten so the previous hour's
            // handle is released.
            if (mOpenedFile != null && mOpenedFile.mFileChannel != null) {
                try {
                    mOpenedFile.mFileChannel.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            mOpenedFile.mFile = new File(new StringBuilder().append(mStorageDir).append(File.separator).append(fName).toString());
            try {
                final boolean existFile = mOpenedFile.mFile.exists();
                // A file not created yet fails the exists test in isReachLimit, which clears
                // mReachLimit and, with clearWhenReach true, queues a total-size prune, so every
                // new hourly file starts a prune.
                if (isReachLimit(mOpenedFile.mFile, !existFile)) {
                    Log.w(TAG, "Trace file reach limit " + mCategory);
                }
                // Recreates the directory in case it was removed after createStorageDir.
                mOpenedFile.mFile.getParentFile().mkdirs();
                // Append mode, so reopening the same hour's file continues after its existing
                // content.
                mOpenedFile.mFileChannel = new FileOutputStream(mOpenedFile.mFile.getAbsolutePath(), true).getChannel();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            if (isReachLimit(mOpenedFile.mFile)) {
                Log.w(TAG, "Trace file reach limit " + mCategory);
            }
        }

        return mOpenedFile.mFileChannel;
    }

    /**
     * The MemoryFile name joins the category and the current time; allowPurging(false) stops the
     * system discarding the buffered bytes under memory pressure.
     */
    private void resetMemoryFile(int size) {
        try {
            mMemoryFile = new MemoryFile(mCategory + System.currentTimeMillis(), size);
            mMemoryFile.allowPurging(false);
            mMFOutputStream = mMemoryFile.getOutputStream();
            mCurrentMemoryFileCountLimit = size;
            mMemoryFileSize = 0;
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // On failure (including a host with no shared memory) the stream and capacity are cleared, so log drops messages until a later
            // reset succeeds.
            mMemoryFile = null;
            mMFOutputStream = null;
            mCurrentMemoryFileCountLimit = 0;
        }
    }

    /**
     * Replacing a context first flushes buffered bytes with the old context, so they land under
     * the header they were logged with; the new context starts unwritten, so its text precedes the
     * next flushed bytes.
     */
    public synchronized void logContext(String context) throws FLClosedException {
        if (context == null) {
            return;
        }

        if (mLogContext != null) {
            asyncforceFlush();
        }
        mLogContext = new LogContext();
        mLogContext.mLogContextString = context;
    }

    /**
     * msg must not be null; bytes use the platform default charset.
     */
    public void log(String msg) throws FLClosedException {
        byte[] data = msg.getBytes();
        log(data, data.length);
    }

    /**
     * Messages are dropped without error while isLogFileWritable refuses, and any write failure is
     * only printed.
     */
    public synchronized void log(byte[] data, int len) throws FLClosedException {
        if (mIsClosed) {
            throw new FLClosedException("FileLogger is closed !");
        }

        if (!isLogFileWritable()) {
            return;
        }

        // Arms one flush 3 seconds after the first buffered write; later calls do not re-arm it,
        // so a partly filled buffer reaches disk about 3 seconds after its first write.
        if (!mHandler.hasMessages(LOGGER_MSG)) {
            mHandler.sendEmptyMessageDelayed(LOGGER_MSG, 3000);
        }

        try {
            // Example: with mBufSize 16384 holding 16000 bytes, a 500-byte message hands those
            // 16000 bytes to the writer, doubles mBufSize to 32768 and opens a 32768-byte
            // MemoryFile before the 500 bytes are written.
            if (mMemoryFileSize + len > mBufSize) {
                if (mMFOutputStream != null) {
                    mMFOutputStream.flush();
                    mMFOutputStream.close();
                }

                if (mMemoryFile != null && mMemoryFileSize > 0) {
                    asyncWriteLog2File(mMemoryFile, mMemoryFileSize, mLogContext);
                    // The pending flush is cancelled because the full buffer is already queued for
                    // writing.
                    mHandler.removeMessages(LOGGER_MSG);
                } else if (mMemoryFile != null) {
                    mMemoryFile.close();
                }

                if (mBufSize < mBufferMaxSize) {
                    // Doubling only while the result stays within 2 MB: 16 KB reaches 2 MB after
                    // seven overflows.
                    if(mBufSize * 2 <= mBufferMaxSize) {
                        mBufSize = mBufSize * 2;
                    }
                }
                resetMemoryFile(mBufSize > len ? mBufSize : len);
            }

            // A message is written only when a stream exists and the new count does not exceed the
            // current capacity.
            if (mMFOutputStream != null && mMemoryFileSize + len <= mCurrentMemoryFileCountLimit) {
                mMFOutputStream.write(data, 0, len);
                mMemoryFileSize += len;
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Called from handleMessage and logContext; does nothing when closed or when nothing is
     * buffered.
     */
    public synchronized void asyncforceFlush() {
        if(mIsClosed) {
            return;
        }

        if (mMemoryFileSize > 0 && mMemoryFile != null) {
            OutputStream os = mMFOutputStream;
            try {
                // An under-filled buffer shrinks the next one: 5000 bytes in a 32768-byte buffer
                // halves mBufSize to 16384, and it never drops below 16384 because halving needs
                // mBufSize above the minimum.
                if (mMemoryFileSize < mBufSize && mBufSize > mBufferMinSize) {
                    mBufSize = mBufSize / 2;
                }
                if (mMFOutputStream != null) {
                    mMFOutputStream.flush();
                }
                asyncWriteLog2File(mMemoryFile, mMemoryFileSize, mLogContext);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                // Runs in finally, so the next log call gets a fresh MemoryFile even if the
                // hand-off threw.
                resetMemoryFile(mBufSize);
            }
        }
    }

    /**
     * immediately flush this logger
     */
    public synchronized void syncforceFlush() {
        // Waits on this object's monitor for at most 2 seconds for the queued write to notify;
        // wait releases the monitor so the task can enter synchronized(FileLogger.this), and the
        // bound keeps the caller from blocking longer when the executor is busy.
        if (mIsClosed) {
            return;
        }

        if (mMemoryFileSize > 0 && mMemoryFile != null) {
            final int finalMemSize = mMemoryFileSize;
            final MemoryFile finalMemoryFile = mMemoryFile;
            final LogContext logContext = mLogContext;
            try {
                if (mMFOutputStream != null) {
                    mMFOutputStream.flush();
                    mMFOutputStream.close();
                }

                executeSerially(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            syncWriteLog2File(finalMemoryFile, finalMemSize, logContext);
                        } finally {
                            synchronized (FileLogger.this) {
                                FileLogger.this.notify();
                            }
                        }
                    }
                });

                try {
                    wait(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                resetMemoryFile(mBufSize);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null bound or min after max returns at once. Otherwise buffered bytes are flushed first
     * and the copy is queued behind pending writes, so copied files include them; the caller
     * blocks without a timeout until the copy task notifies.
     */
    public void cloneLog(final Date min, final Date max, final OutputStream os) {
        if (min == null || max == null || min.after(max)) {
            return ;
        }

        syncforceFlush();
        // Queuing inside the synchronized block means the task's notify needs this monitor, which
        // wait releases, so the notify cannot arrive before the wait starts.
        synchronized (this) {
            executeSerially(new Runnable() {
                @Override
                public void run() {
                    try {
                        File f = createStorageDir();
                        if (f == null) {
                            return;
                        }
                        readLogFormDir(f, min, max, os);
                    } finally {
                        synchronized (FileLogger.this) {
                            FileLogger.this.notify();
                        }
                    }
                }
            });

            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets mIsClosed, after which log throws and the flush methods return, so the final task sees
     * it; then queues a final write of any buffered bytes, or with an empty buffer a task that
     * closes the channel and MemoryFile, and closes the stream.
     */
    public synchronized void close() {
        if (mIsClosed) {
            return;
        }
        // The pending flush is cancelled because close queues its own final write.
        mHandler.removeMessages(LOGGER_MSG);
        mIsClosed = true;
        final int finalMemSize = mMemoryFileSize;
        final MemoryFile finalMemoryFile = mMemoryFile;
        final LogContext logContext = mLogContext;
        if (finalMemSize > 0) {
            if (finalMemoryFile != null) {
                try {
                    if (mMFOutputStream != null) {
                        mMFOutputStream.flush();
                    }

                    executeSerially(new Runnable() {
                        @Override
                        public void run() {
                            syncWriteLog2File(finalMemoryFile, finalMemSize, logContext);
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            executeSerially(new Runnable() {
                @Override
                public void run() {
                    if (mOpenedFile != null && mOpenedFile.mFileChannel != null) {
                        try {
                            mOpenedFile.mFileChannel.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (mMemoryFile != null) {
                        mMemoryFile.close();
                    }
                }
            });
        }

        if (mMFOutputStream != null) {
            try {
                mMFOutputStream.close();
                mMFOutputStream = null;
                mMemoryFileSize = 0;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * With the switch on, the root is the app's external "logs" files directory; otherwise the
     * same place is built by hand from the external storage root, "/Android/data/", the package
     * name and "/files/logs/". A non-empty mDir is appended as a subdirectory in both cases.
     */
    private void createRootDir() {
        if (DoraemonSwitch.refactorFileLoggerRootDirCreate()) {
            if (!TextUtils.isEmpty(mDir)) {
                mRootDir =
                    new StringBuilder().append(mContext.getExternalFilesDir("logs").getAbsolutePath()).append(File.separator).append(mDir)
                        .append(File.separator).toString();
            } else {
                mRootDir = mContext.getExternalFilesDir("logs").getAbsolutePath() + File.separator;
            }
        } else {
            mRootDir = new StringBuilder().append(Environment.getExternalStorageDirectory().getAbsolutePath()).append("/Android/data/").append(mContext.getPackageName())
                    .append(TextUtils.isEmpty(mDir) ? "/files/logs/" : "/files/logs/".concat(mDir).concat(File.separator)).toString();
        }
    }

    /**
     * Computes the category directory without creating it, preferring mounted external storage and
     * falling back to "data/logs" under the app's private files directory; it also overwrites
     * mRootDir.
     */
    private String getLogDir() {
        try {
            String state = Environment.getExternalStorageState();
            if (state.equals(Environment.MEDIA_MOUNTED)) {
                createRootDir();
                return new StringBuilder(mRootDir).append(mCategory).toString();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }

        if (!TextUtils.isEmpty(mDir)) {
            mRootDir =
                new StringBuilder().append(mContext.getFilesDir().getPath()).append(File.separator).append("data")
                        .append(File.separator).append("logs").append(File.separator).append(mDir)
                        .append(File.separator).toString();
        } else {
            mRootDir =
                new StringBuilder().append(mContext.getFilesDir().getPath()).append(File.separator).append("data")
                        .append(File.separator).append("logs").append(File.separator).toString();
        }

        return new StringBuilder(mRootDir).append(mCategory).toString();
    }

    /**
     * The do-while(false) runs once. External storage wins when mounted and the directory exists
     * or can be made, recording SDCARD_TYPE; otherwise the private "data/logs" directory is used
     * with APP_FOLDER_TYPE, and null comes back when neither can be created.
     */
    private File createStorageDir() {
        do {
            try {
                String state = Environment.getExternalStorageState();
                if (state.equals(Environment.MEDIA_MOUNTED)) {
                    createRootDir();
                    mStorageDir = new StringBuilder(mRootDir).append(mCategory).toString();
                    File file = new File(mStorageDir);
                    if (file.isDirectory() || file.mkdirs()) {
                        mStorageType = SDCARD_TYPE;
                        return file;
                    }
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            if (!TextUtils.isEmpty(mDir)) {
                mRootDir =
                        new StringBuilder().append(mContext.getFilesDir().getPath()).append(File.separator).append("data")
                                .append(File.separator).append("logs").append(File.separator).append(mDir)
                                .append(File.separator).toString();
            } else {
                mRootDir =
                        new StringBuilder().append(mContext.getFilesDir().getPath()).append(File.separator).append("data")
                                .append(File.separator).append("logs").append(File.separator).toString();
            }

            mStorageDir = new StringBuilder(mRootDir).append(mCategory).toString();
            File file = new File(mStorageDir);
            if (file.isDirectory() || file.mkdirs()) {
                mStorageType = APP_FOLDER_TYPE;
                return file;
            } else {
                return null;
            }
        } while (false);
    }

    /**
     * Reflects the last resolution and is null until the first serial task has run.
     */
    public String getStorageDir() {
        return mStorageDir;
    }

    public String getRootDir() {
        return mRootDir;
    }

    /**
     * Deletes plain files whose names parse to an hour older than the keep count; names the namer
     * cannot parse give a null date, which isNeedDel treats as expired, so such files are deleted
     * too. Subdirectories are left alone.
     */
    private void clearExpiredFiles() {
        executeSerially(new Runnable() {
            @Override
            public void run() {
                try {
                    createStorageDir();
                    File dir = new File(mStorageDir);
                    if (dir.isDirectory()) {
                        File[] files = dir.listFiles();
                        if (files == null) {
                            return;
                        }
                        for(File file : files) {
                            if (!file.isDirectory()) {
                                String fileName = file.getName();
                                Date date = mLogFileNamer.parseDateFromName(fileName);
                                if (isNeedDel(date)) {
                                    file.delete();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Deletes the least recently modified files until the directory is under mMaxTotalFileSize.
     * Example: with a 50 MB budget and 70 MB on disk, removing a 15 MB oldest file leaves 55 MB
     * and continues, and removing the next 10 MB file leaves 45 MB and stops.
     */
    private void clearOldFilesBySizeLimit() {
        // Returns early until createStorageDir has resolved the directory.
        if (TextUtils.isEmpty(mStorageDir)) {
            return;
        }

        executeSerially(new Runnable() {
            @Override
            public void run() {
                File f = new File(mStorageDir);
                long fSize = FileUtils.getFileSize(f);
                // No pruning while the budget is 0 or the directory is within it.
                if (mMaxTotalFileSize > 0 && fSize > mMaxTotalFileSize) {
                    try {
                        File[] files = f.listFiles();
                        Arrays.sort(files, new Comparator<File>() {
                            @Override
                            public int compare(File lhs, File rhs) {
                                long diff = lhs.lastModified() - rhs.lastModified();
                                if (diff > 0) {
                                    return 1;
                                } else if (diff == 0) {
                                    return 0;
                                } else {
                                    return -1;
                                }
                            }
                        });

                        for (File file : files) {
                            if (file != null) {
                                long size = file.length();
                                FileUtils.deleteFile(file);
                                fSize -= size;
                                if (fSize < mMaxTotalFileSize) {
                                    break;
                                }
                            }
                        }
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * The cutoff is the current time minus the keep count in days, compared with the hour a file
     * starts at: with mSDKeepCounts 10, a file whose hour began before this time of day ten days
     * ago is deleted.
     */
    private boolean isNeedDel(Date date) {
        if (date == null) {
            return true;
        }

        Calendar calendarLimit = Calendar.getInstance();
        int offset = mStorageType == APP_FOLDER_TYPE ? mAPPKeepCounts : mSDKeepCounts;
        calendarLimit.add(Calendar.DATE, -1 * offset);
        return date.before(calendarLimit.getTime());
    }

    /**
     * Path of the file that would hold date, inside the current mStorageDir.
     */
    public String getLogFile(Date date) {
        File file = new File(mStorageDir, mLogFileNamer.getNameFromDate(date));
        return file.getAbsolutePath();
    }

    public String getFileFromDate(Date date) {
        return date == null ? "" : getLogFileNamer().getNameFromDate(date);
    }

    /**
     * Walks subdirectories recursively and appends each matching file to os in the order listFiles
     * returns, which the code does not sort; a failure on one file is printed and the walk moves
     * on to the next.
     */
    private void readLogFormDir(File sourceFile, Date min, Date max, OutputStream os) {
        File[] files = sourceFile.listFiles();
        for (File file : files) {
            if (file.isDirectory()) {
                readLogFormDir(file, min, max, os);
            } else {
                InputStream is = null;
                byte[] buf = mBytePool.getBuf(2048);
                try {
                    String fileName = file.getName();
                    if (mLogFileNamer.containsFile(min, max, fileName)) {
                        is = new FileInputStream(file);
                        int readLen;
                        while (-1 != (readLen = is.read(buf))) {
                            os.write(buf, 0, readLen);
                        }
                        os.flush();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    mBytePool.returnBuf(buf);
                }
            }
        }
    }

    public LogFileNameFromDate getLogFileNamer() {
        return mLogFileNamer;
    }

    public void setLogFileNamer(LogFileNameFromDate fileNamer) {
        // The new namer is used for later writes, cleanup and cloneLog; files it cannot parse
        // count as expired at the next clearExpiredFiles.
        mLogFileNamer = fileNamer;
    }

    /**
     * Queues a cleanup at once so the new keep count applies straight away.
     */
    public void setCachedNumInSDDir(int cachedNum) {
        mSDKeepCounts = cachedNum;
        clearExpiredFiles();
    }

    public void setCachedNumInAppDir(int cachedNum) {
        mAPPKeepCounts = cachedNum;
        clearExpiredFiles();
    }

    /**
     * Later tasks are handed to mFLExecutor directly; a drainer already running still empties what
     * is in the queue.
     */
    public void closeSeriallySupport() {
        mSeriallySupport = false;
    }

    /**
     * Non-positive sizes are ignored, so the limit cannot be turned off again once set.
     */
    public void setMaxLogFileSize(int size) {
        if (size > 0) {
            mMaxLogFileSize = size;
        }
    }

    /**
     * Non-positive budgets are ignored; a valid one queues a prune at once.
     */
    public void setMaxTotalFileSize(long totalSize) {
        if (totalSize > 0) {
            mMaxTotalFileSize = totalSize;

            clearOldFilesBySizeLimit();
        }
    }

    /**
     * False until the storage directory is known; otherwise compares the directory's total size
     * with the budget.
     */
    public boolean isReachTotalLimit() {
        if (TextUtils.isEmpty(mStorageDir)) {
            return false;
        }

        long totalSize = FileUtils.getFileSize(new File(mStorageDir));
        return totalSize > mMaxTotalFileSize;
    }

    /**
     * Checks the current hour's file in the directory from getLogDir and updates mReachLimit as a
     * side effect; any exception yields false.
     */
    public boolean isReachLimit() {
        try {
            File f = new File(getLogDir(), mLogFileNamer.getNameFromDate(new Date()));
            return isReachLimit(f);
        } catch (Throwable t) {
            t.printStackTrace();
        }

        return false;
    }

    private boolean isReachLimit(File f) {
        return isReachLimit(f, false);
    }

    /**
     * Example with mMaxLogFileSize 10 MB: an 8 MB file is under the limit; a 12 MB file is over
     * unless mModule is in mWhiteList, in which case it is allowed up to 100 MB. A missing file or
     * limit 0 falls through to not reached.
     */
    private boolean isReachLimit(File f, boolean clearWhenReach) {
        if (mMaxLogFileSize > 0 && f != null && f.exists()) {
            long size = f.length();

            if (size < mMaxLogFileSize) {
                switchReachLimitState(false);
                return false;
            }

            if (size > MAX_LOG_FILE_SIZE_LIMIT) {
                switchReachLimitState(true);
                return true;
            }

            // 超过限制但不到总限制
            if (size > mMaxLogFileSize) {
                boolean reach = mModule == null || !mWhiteList.contains(mModule);
                switchReachLimitState(reach);
                return reach;
            }
        }

        switchReachLimitState(false);
        // Pruning is reached only on the fall-through path, such as a new file that does not exist
        // yet.
        if (clearWhenReach) {
            clearOldFilesBySizeLimit();
        }
        return false;
    }

    private void switchReachLimitState(boolean newState) {
        // Only a real change of state is logged and stored.
        if (mReachLimit == newState) {
            return;
        }
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "Trace file reach state switch " + mCategory + " " + newState);
        }
        mReachLimit = newState;
    }

    /**
     * Example: the first call after the limit is hit with mLastWriteFileTime still 0 passes and
     * starts the window; calls within 30 minutes are dropped; the first later call passes and
     * restarts it. A call that passes lets a later flush reopen or recheck the file, and
     * isReachLimit clears the flag once the file is under the limit or the hour has changed.
     */
    private boolean isLogFileWritable() {
        if (!mReachLimit) {
            return true;
        }

        boolean writable;
        long last = mLastWriteFileTime;
        long current = SystemClock.elapsedRealtime();
        if (last <= 0) {
            mLastWriteFileTime = current;
            writable = true;
        } else if (current - last < CHECK_LOG_FILE_INTERVAL) {
            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "Trace file not writable " + mCategory);
            }
            writable = false;
        } else {
            mLastWriteFileTime = current;
            writable = true;
        }
        return writable;
    }

    /**
     * clearExpiredFiles deletes every file whose name parseDateFromName maps to null, so
     * parseDateFromName must accept the names getNameFromDate produces.
     */
    public interface LogFileNameFromDate {
        String getNameFromDate(Date date);
        Date parseDateFromName(String filename);
        boolean containsFile(Date from, Date to, String fileName);
    }

    /**
     * getBuf must return at least capacity bytes; returnBuf may receive null from
     * syncWriteLog2File.
     */
    public interface BytePool {
        byte[] getBuf(int capacity);
        void returnBuf(byte[] buf);
    }
}
