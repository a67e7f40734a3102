/*
 * Simpler per-category cache of FileLogger wrappers using one ConcurrentHashMap, default file
 * naming and the main looper. Each wrapper registers a crash handler that flushes its logger on
 * any crash except an OutOfMemoryError. Two minutes after its last write, the wrapper is evicted,
 * closed and unregistered. cloneAllLog flushes every cached logger on a clone worker, then copies
 * files whose names fall in an hourly range, while the caller blocks.
 */
package com.alibaba.doraemon.impl.trace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.crash.CrashHandler;
import com.alibaba.doraemon.crash.CrashMonitor;
import com.alibaba.doraemon.log.FileLogger;
import com.alibaba.doraemon.utils.ByteArrayPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class FileLoggerWrapper2 {

    private static final String TAG = "FileLoggerWrapper";
    private static final Map<String, FileLoggerWrapper2> sFLCache = new ConcurrentHashMap<String, FileLoggerWrapper2>();
    private static final int TIME_CLOSE_DELAY = 2 * 60 * 1000;
    /**
     * Per-instance lock taken by the constructor and by mCloseRunnable around the category and
     * cache state.
     */
    private final Object mLock = new Object();
    private FileLogger mFileLogger;
    private Handler mHandler;
    private String mCategory;
    private CrashHandler crashListener = new CrashHandler() {

        @Override
        public void onCaughtCrash(Thread t, Throwable e) {
            // No flush is attempted for OutOfMemoryError; any error raised while flushing is
            // printed and swallowed, so the crash handling carries on.
            if (!(e instanceof OutOfMemoryError)) {
                try {
                    mFileLogger.syncforceFlush();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }

            }

        }
    };
    /**
     * After the idle delay it evicts the wrapper, closes the logger, and unregisters the crash
     * handler so the monitor no longer calls flush on a closed logger.
     */
    private Runnable mCloseRunnable = new Runnable() {

        @Override
        public void run() {
            synchronized (mLock) {
                if (mCategory != null) {
                    sFLCache.remove(mCategory, FileLoggerWrapper2.this);
                }
            }
            mFileLogger.close();
            CrashMonitor cm = (CrashMonitor) Doraemon.getArtifact("CRASHMONITOR");
            if (cm != null) {
                cm.unregisterCrashHandler(crashListener);
            }
        }
    };

    /**
     * Registers the crash handler only if the CRASHMONITOR artifact is available.
     */
    private FileLoggerWrapper2(Context context, String logDir, String category) {
        synchronized (mLock) {
            mCategory = category;
            mFileLogger = new FileLogger(new FLExecutor(mCategory), logDir, mCategory, context);

        }
        mFileLogger.setCachedNumInSDDir(10);
        mFileLogger.setBytePool(new FileLogger.BytePool() {

            @Override
            public byte[] getBuf(int size) {
                return ByteArrayPool.getBuf(size);
            }

            @Override
            public void returnBuf(byte[] buf) {
                ByteArrayPool.returnBuf(buf);
            }

        }); // 强制使用一个公用的Byte Pool，不论是否来自于一个ctx
        mFileLogger.closeSeriallySupport();
        mHandler = new Handler(Looper.getMainLooper());
        CrashMonitor cm = (CrashMonitor) Doraemon.getArtifact("CRASHMONITOR");
        if (cm != null) {
            cm.registerCrashHandler(crashListener);
        }
    }

    /**
     * Executor that starts each logger task on the THREAD artifact under a group named after the
     * category, whose concurrency is set to 1.
     */
    public static class FLExecutor implements Executor {

        String mCategory;

        public FLExecutor(String category) {
            mCategory = category;
            com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
            thread.addThread2Group(mCategory);
            thread.setGroupConcurrents(1);
        }

        @Override
        public void execute(Runnable rb) {
            com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
            thread.addThread2Group(mCategory);
            thread.start(rb);
        }

    }

    /**
     * Always posts to the main looper, which then removes any pending close and reposts it 120,000
     * ms out, so the close follows the latest write.
     */
    private void delayClose() {
        mHandler.post(new Runnable() {

            @Override
            public void run() {
                if (mHandler != null) {
                    mHandler.removeCallbacks(mCloseRunnable);
                    mHandler.postDelayed(mCloseRunnable, TIME_CLOSE_DELAY);
                }
            }
        });
    }

    /**
     * Get File Logger Object by category
     */
    public static FileLoggerWrapper2 getFileLogger(Context context, String logDir, String category) {
        // Empty or null categories share the "_default" wrapper.
        if (TextUtils.isEmpty(category)) {
            category = "_default";
        }
        synchronized (sFLCache) {
            FileLoggerWrapper2 fileLog = sFLCache.get(category);
            if (fileLog == null) {
                fileLog = new FileLoggerWrapper2(context, logDir, category);
                sFLCache.put(category, fileLog);
            }
            return fileLog;
        }
    }

    /**
     * clone file from start time to end time.
     */
    public void cloneLog(Date from, Date to, int segment, OutputStream os) {
        mFileLogger.cloneLog(from, to, os);
    }

    public void traceLog(byte[] log, int length) throws FileLogger.FLClosedException {
        delayClose(); // do delay close
        mFileLogger.log(log, length);
    }

    /**
     * Synchronized on the wrapper, so overlapping flush requests for one wrapper run in turn.
     */
    synchronized public void syncforceFlush() {
        mFileLogger.syncforceFlush();
    }

    /**
     * Matches each file name, up to its first dot, against from and to as inclusive string bounds;
     * "yyyy-MM-dd-HH" sorts in time order. E.g. "<day>-09.log" gives "<day>-09", inside
     * "<day>-08".."<day>-10". A name without a dot makes substring throw; the error is printed and
     * that file is skipped. Unlike FileLoggerWrapper, os is not flushed here.
     */
    private static void readLogFormDir(File dir, String from, String to, int segment, OutputStream os) {
        File[] fileArray = dir.listFiles();
        if (fileArray == null || fileArray.length <= 0) {
            return;
        }

        byte[] buf = null;
        for (File file : fileArray) {
            if (file.isDirectory()) {
                readLogFormDir(file, from, to, segment, os);
            } else {
                buf = ByteArrayPool.getBuf(2048);
                try {
                    String name = file.getName();
                    String fileName = name.substring(0, name.indexOf("."));
                    if (fileName.compareTo(from) >= 0 && fileName.compareTo(to) <= 0) {
                        try (FileInputStream fileIn = new FileInputStream(file)) {
                            int curLen = -1;
                            while (true) {
                                curLen = fileIn.read(buf);
                                if (-1 == curLen) {
                                    break;
                                }
                                os.write(buf, 0, curLen);
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    ByteArrayPool.returnBuf(buf);
                }
            }
        }

    }

    private final static String THREAD_GROUP_NAME_CLONE_ALL = "cloneThread";

    private static com.alibaba.doraemon.threadpool.Thread getCloneAllThread() {
        com.alibaba.doraemon.threadpool.Thread thread = (com.alibaba.doraemon.threadpool.Thread) Doraemon.getArtifact("THREAD");
        thread.addThread2Group(THREAD_GROUP_NAME_CLONE_ALL);
        thread.setGroupConcurrents(1);
        thread.setPriority(Priority.NORMAL);
        return thread;
    }

    public void cloneAllLog(final String category, final Date from, final Date to, final int segment, final OutputStream os) {
        if (TextUtils.isEmpty(category) || from == null || to == null
            || from.after(to)) {
            return;
        }
        // TAG is the same interned string as FileLoggerWrapper's TAG, so clones from both classes
        // lock one monitor; the caller only releases it inside wait().
        synchronized (TAG) {
            final boolean[] done = new boolean[1];
            getCloneAllThread().start(new Runnable() {

                @Override
                public void run() {
                    if (sFLCache.size() > 0) {
                        HashMap<String, FileLoggerWrapper2> cache = new HashMap<String, FileLoggerWrapper2>();
                        cache.putAll(sFLCache);
                        Set<Map.Entry<String, FileLoggerWrapper2>> entrys = cache.entrySet();
                        for (Map.Entry<String, FileLoggerWrapper2> entry : entrys) {
                            entry.getValue().syncforceFlush();
                        }
                    }
                    File file = new File(mFileLogger.getRootDir(), category);
                    // Bounds are cut to the hour, so a from time of 08:30 becomes hour 08 and that
                    // whole hour's file is included.
                    SimpleDateFormat hourFormat = new SimpleDateFormat("yyyy-MM-dd-HH");

                    readLogFormDir(file, hourFormat.format(from), hourFormat.format(to), segment, os);

                    synchronized (TAG) {
                        done[0] = true;
                        TAG.notifyAll();
                    }

                }
            });

            FileLoggerWrapper.awaitClone(done);
        }
    }

}
