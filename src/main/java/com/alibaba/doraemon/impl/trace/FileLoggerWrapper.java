/*
 * Keeps one FileLogger per category in a static cache and forwards trace writes, flushes and
 * date-range copies to it. DoraemonSwitch flags choose several behaviours: the lock-guarded
 * HashMap or the ConcurrentHashMap cache, whether categories are remapped, whether files are named
 * by day with a size cap, and which looper runs the idle-close timer. Every traceLog pushes a
 * close two minutes out. When the close fires, the wrapper leaves the cache and its logger is
 * closed, so the next getFileLogger for that category builds a fresh one. cloneAllLog flushes
 * every cached logger on a single clone worker, then copies matching files under the category
 * directory to a stream while the caller blocks until the copy is done.
 */
package com.alibaba.doraemon.impl.trace;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.android.dingtalk.common.device.bluetooth.beacon.SyncInitializer;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.Priority;
import com.alibaba.doraemon.log.FLHandlerThread;
import com.alibaba.doraemon.log.FileLogger;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.threadpool.Thread;
import com.alibaba.doraemon.utils.ByteArrayPool;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

public class FileLoggerWrapper {

    private static final String TAG = "FileLoggerWrapper";
    /**
     * 3 * 1024 * 1024 = 3,145,728 bytes, applied only when the file-limit switch is on.
     */
    private static final int MAX_LOG_FILE_SIZE = 3 * 1024 * 1024;
    /**
     * Cache used when traceLockOpt is off; every read, insert and removal is synchronized on this
     * map itself.
     */
    private static final Map<String, FileLoggerWrapper> sFLCache = new HashMap<String, FileLoggerWrapper>();
    /**
     * Cache used when traceLockOpt is on; reads rely on ConcurrentHashMap, and only creating a
     * missing wrapper locks this map.
     */
    private static final Map<String, FileLoggerWrapper> sFLCacheV2 = new ConcurrentHashMap<String, FileLoggerWrapper>();
    /**
     * 2 * 60 * 1000 = 120,000 ms of idle time before mCloseRunnable runs.
     */
    private static final int TIME_CLOSE_DELAY = 2 * 60 * 1000;
    private FileLogger mFileLogger;
    private Handler mHandler;
    private String mCategory;
    /**
     * Runs on mHandler's looper once no write has rescheduled it for TIME_CLOSE_DELAY; it evicts
     * this wrapper from the cache that the current switch selects, then closes the logger.
     */
    private Runnable mCloseRunnable = new Runnable() {

        @Override
        public void run() {
            if (DoraemonSwitch.traceLockOpt()) {
                // ConcurrentHashMap rejects null keys, so a null category is skipped instead of
                // throwing.
                if (mCategory != null) {
                    sFLCacheV2.remove(mCategory, FileLoggerWrapper.this);
                }
            } else {
                synchronized (sFLCache) {
                    if (sFLCache.get(mCategory) == FileLoggerWrapper.this) {
                        sFLCache.remove(mCategory);
                    }
                }
            }
            // Callers may still hold this wrapper after the close; getFileLogger builds a new
            // wrapper for the category on its next call.
            mFileLogger.close();
        }
    };

    /**
     * 找到真实的目录
     */
    private static String mapCategory(String category) {

        // Null or empty categories pass through unchanged; getFileLogger later turns them into
        // "_default".
        if (TextUtils.isEmpty(category)) {
            return category;
        }
        if (!DoraemonSwitch.isEnableMapCategory()) {
            return category;
        }
        String realCategory = category;
        int position = realCategory.indexOf(File.separatorChar);
        // Only a category of the form "first/rest" is rewritten, with the separator neither at
        // index 0 nor last; e.g. "/x", "x/" and "x" come back as given.
        if (position > 0 && position != realCategory.length() - 1) {
            String fitstPathName = realCategory.substring(0, position).trim();
            String subPathName = realCategory.substring(position + 1).trim();
            if (!TextUtils.isEmpty(fitstPathName) && !TextUtils.isEmpty(subPathName)) {
                StringBuilder fitstPathBuilder = SyncInitializer.newBuilder(fitstPathName);
                // The rest is cut to its first character in lower case, so "im/Message" and
                // "im/Media" both become the builder seeded from "im" plus the separator and "m",
                // and therefore share one cache entry.
                subPathName = subPathName.substring(0, 1).toLowerCase();
                realCategory = fitstPathBuilder.append(File.separatorChar).append(subPathName)
                                               .toString();
            }
        }
        return realCategory;
    }

    /**
     * Executor handed to FileLogger; it starts each task on the Doraemon THREAD artifact under a
     * named group whose concurrency is set to 1. When the multiple-executor switch is off, every
     * category shares the "FLExecutor" group.
     */
    public static class FLExecutor implements Executor {

        String mCategory;
        private static final String GROUP_NAME = "FLExecutor";

        public FLExecutor(String category) {
            if (DoraemonSwitch.isTraceFLExecutorMultipleEnable()) {
                mCategory = category;
            } else {
                mCategory = GROUP_NAME;
            }
            Thread thread = (Thread) Doraemon.getArtifact("THREAD");
            thread.addThread2Group(mCategory);
            thread.setGroupConcurrents(1);
        }

        @Override
        public void execute(Runnable rb) {
            Thread thread = (Thread) Doraemon.getArtifact("THREAD");
            thread.addThread2Group(mCategory);
            thread.start(rb);
        }

    }

    private FileLoggerWrapper(Context context, String logDir, String category) {
        mCategory = category;
        /**
         * 是否启动流控
         */
        if (DoraemonSwitch.isTraceFileLimit()) {
            // With the file-limit switch on, files are named by day as "yyyy-MM-dd.log", a 3 MiB
            // size cap is set and the reach-limit check runs; otherwise FileLogger's own naming is
            // used.
            FileLogger.LogFileNameFromDate fileNameGenerate = new FileLogger.LogFileNameFromDate() {

                private final SimpleDateFormat mFileNameSdf = new SimpleDateFormat("yyyy-MM-dd",
                                                                                   Locale.getDefault());

                @Override
                public String getNameFromDate(Date date) {
                    // A null date yields an empty name.
                    if (date == null) {
                        return "";
                    }
                    synchronized (mFileNameSdf) {
                        return mFileNameSdf.format(date) + ".log";
                    }
                }

                @Override
                public Date parseDateFromName(String name) {
                    if (name == null) {
                        return null;
                    }
                    try {
                        // Everything from the first dot on is dropped before parsing; a name that
                        // then fails to parse is logged and yields null, so containsFile rejects
                        // it.
                        int index = name.indexOf(".");
                        String fileName = name;
                        if (index != -1) {
                            fileName = name.substring(0, index);
                        }
                        Date date;
                        synchronized (mFileNameSdf) {
                            date = mFileNameSdf.parse(fileName);
                        }
                        return date;
                    } catch (Exception e) {
                        Log.e("FileLogger", "parse time error");
                    }
                    return null;
                }

                @Override
                public boolean containsFile(Date begin, Date end, String file) {
                    Date target = parseDateFromName(file);
                    if (target == null) {
                        return false;
                    }
                    Calendar calendar = Calendar.getInstance();
                    // begin is moved back one day because a daily file parses to midnight: with
                    // begin at 10:00 on some day, that day's file would fall before begin, but the
                    // shifted bound of 10:00 the previous day lets it match. Files whose midnight
                    // is after end are excluded.
                    calendar.setTime(begin);
                    calendar.add(Calendar.DATE, -1);
                    if (target.before(calendar.getTime()) || target.after(end)) {
                        return false;
                    } else {
                        return true;
                    }
                }
            };
            // Keeps only the last path segment, e.g. "im/m" becomes "m"; it is passed to
            // FileLogger and used as the module name in reach-limit statistics.
            String logDirName = category;
            if (logDirName != null) {
                int pos = logDirName.lastIndexOf(File.separator);
                if (pos != -1) {
                    logDirName = logDirName.substring(pos + 1);
                }
            }
            mFileLogger = new FileLogger(new FLExecutor(mCategory), logDir, mCategory, context, fileNameGenerate,
                                         logDirName);
            mFileLogger.setMaxLogFileSize(MAX_LOG_FILE_SIZE);
            trackReachLimit(logDirName);
        } else {
            mFileLogger = new FileLogger(new FLExecutor(mCategory), logDir, mCategory, context);
        }
        // At most 10 files are kept in the SD-card folder unless setCachedNumInSDDir changes it
        // later.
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

        }); // 强制使用一个公用的 Byte Pool，不论是否来自于一个 ctx
        mFileLogger.closeSeriallySupport();
        // delayClose only schedules the close when mHandler is non-null, so the handler must be in
        // place before the first traceLog.
        initHandler();

    }

    /**
     * Chooses the looper for the close timer: the shared FLHandlerThread looper when that switch
     * is on and its looper exists, otherwise the main looper.
     */
    private void initHandler() {
        if (DoraemonSwitch.isEnableTraceFLHandleThread()) {
            Looper myLooper = FLHandlerThread.getInstance().getLooper();
            if (myLooper == null) {
                mHandler = new Handler(Looper.getMainLooper());
            } else {
                mHandler = new Handler(myLooper);
            }
        } else {
            mHandler = new Handler(Looper.getMainLooper());
        }
    }

    /**
     * Each call removes any pending mCloseRunnable and reposts it, so the close always lands two
     * minutes after the latest write. With the opt switch on this is done on the calling thread.
     * Otherwise the reschedule is itself posted, so it runs on the looper thread at the cost of
     * one extra message per write.
     */
    private void delayClose() {
        if (DoraemonSwitch.isFLDelayCloseOptEnable()) {
            if (mHandler != null) {
                mHandler.removeCallbacks(mCloseRunnable);
                mHandler.postDelayed(mCloseRunnable, TIME_CLOSE_DELAY);
            }
        } else {
            if (mHandler != null) {
                mHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            if (mHandler != null) {
                                mHandler.removeCallbacks(mCloseRunnable);
                                mHandler.postDelayed(mCloseRunnable, TIME_CLOSE_DELAY);
                            }
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * When the logger reports its limit reached, logs a warning and counts one "Trace"/"limit"
     * event for the module. Any Throwable is swallowed, so this method never throws into logger
     * construction.
     */
    private void doTrackReachLimit(String module) {
        try {
            if (mFileLogger.isReachLimit()) {
                Log.w(TAG, "Trace File reach limit " + module);
                Statistics statistic = (Statistics) Doraemon.getArtifact("STATISTICS");
                if (statistic != null) {
                    statistic.commitCountEvent("Trace", "limit", module, 1.0);
                }
            }
        } catch (Throwable e) {}
    }

    /**
     * With the async switch on, the check runs on the "trackReachLimit" group with concurrency 1.
     * Otherwise it runs inline in the constructor, and under the sFLCache lock when reached from
     * getFileLogger with traceLockOpt off.
     */
    private void trackReachLimit(String module) {
        if (DoraemonSwitch.isCheckFileLimitAsyc()) {
            Thread thread = (Thread) Doraemon.getArtifact("THREAD");
            thread.addThread2Group("trackReachLimit");
            thread.setGroupConcurrents(1);
            thread.start("trackReachLimit", new Runnable() {
                @Override
                public void run() {
                    doTrackReachLimit(module);
                }
            });
        } else {
            doTrackReachLimit(module);
        }

    }

    /**
     * Get File Logger Object by category
     */
    public static FileLoggerWrapper getFileLogger(Context context, String rootDir, String category) {
        // Mapping happens before lookup, so raw categories that map to the same string share one
        // wrapper.
        category = mapCategory(category);
        if (DoraemonSwitch.traceLockOpt()) {
            return getFileLoggerV2(context, rootDir, category);
        } else {
            if (TextUtils.isEmpty(category)) {
                category = "_default";
            }
            // Check-and-create runs under the lock, so each category gets one wrapper, and
            // construction holds the lock for its full duration.
            synchronized (sFLCache) {
                FileLoggerWrapper fileLog = sFLCache.get(category);
                if (fileLog == null) {
                    fileLog = new FileLoggerWrapper(context, rootDir, category);
                    sFLCache.put(category, fileLog);
                }
                return fileLog;
            }
        }

    }

    /**
     * Variant used when traceLockOpt is on; it reads through the ConcurrentHashMap without a lock,
     * creates a missing wrapper under the map's lock, and also maps empty categories to "_default".
     */
    private static FileLoggerWrapper getFileLoggerV2(Context context, String rootDir, String category) {
        if (TextUtils.isEmpty(category)) {
            category = "_default";
        }
        FileLoggerWrapper fileLog = sFLCacheV2.get(category);
        if (fileLog == null) {
            synchronized (sFLCacheV2) {
                fileLog = sFLCacheV2.get(category);
                if (fileLog == null) {
                    fileLog = new FileLoggerWrapper(context, rootDir, category);
                    sFLCacheV2.put(category, fileLog);
                }
            }
        }
        return fileLog;
    }

    /**
     * clone file from start time to end time.
     */
    public void cloneLog(Date from, Date to, int segment, OutputStream os) {
        mFileLogger.cloneLog(from, to, os);
    }

    public void traceLog(byte[] log, int length) throws FileLogger.FLClosedException {
        // The idle close is rescheduled before each write; FLClosedException from the logger
        // reaches the caller.
        delayClose(); // do delay close
        mFileLogger.log(log, length);
    }

    /**
     * set max file number in app inner folder
     */
    public void setCachedNumInAppDir(int number) {
        if (mFileLogger != null) {
            mFileLogger.setCachedNumInAppDir(number);
        }
    }

    /**
     * set max file number in sd card folder
     */
    public void setCachedNumInSDDir(int number) {
        if (mFileLogger != null) {
            mFileLogger.setCachedNumInSDDir(number);
        }
    }

    public void setMaxTotalSizeLimit(long totalSize) {
        if (mFileLogger != null) {
            mFileLogger.setMaxTotalFileSize(totalSize);
        }
    }

    /**
     * Synchronized on the wrapper, so a flush from cloneAllLog's loop and a direct call never
     * overlap for one wrapper.
     */
    synchronized public void syncforceFlush() {
        mFileLogger.syncforceFlush();
    }

    /**
     * Walks dir depth first and appends to os every file that the logger's namer accepts for
     * from..to, reading 2048 bytes at a time and flushing os after each file. A null or empty
     * listing writes nothing. A failure on one file is printed and the walk moves on, and the
     * pooled buffer is returned for every file.
     */
    private void readLogFormDir(File dir, Date from, Date to, int segment, OutputStream os) {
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
                    FileLogger.LogFileNameFromDate namer = mFileLogger.getLogFileNamer();
                    // When the logger has no namer, no file matches and nothing is copied.
                    boolean isLog = namer == null ? false : namer.containsFile(from, to, name);
                    if (isLog) {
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
                        os.flush();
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

    /**
     * Selects the "cloneThread" group with concurrency 1 at normal priority, so clone jobs from
     * this class start one at a time.
     */
    private static Thread getCloneAllThread() {
        Thread thread = (Thread) Doraemon.getArtifact("THREAD");
        thread.addThread2Group(THREAD_GROUP_NAME_CLONE_ALL);
        thread.setGroupConcurrents(1);
        thread.setPriority(Priority.NORMAL);
        return thread;
    }

    /**
     * Returns at once for an empty category, a missing date, or from after to; otherwise it blocks
     * until the worker has copied the files.
     */
    public void cloneAllLog(final String category, final Date from, final Date to, final int segment,
                            final OutputStream os) {
        if (TextUtils.isEmpty(category) || from == null || to == null
            || from.after(to)) {
            return;
        }

        // The caller holds TAG's monitor when it starts the worker and releases it only inside
        // wait(), so the worker's notify block cannot run before the caller waits. TAG is an
        // interned literal equal to FileLoggerWrapper2's TAG, so both classes lock the same
        // monitor.
        final boolean[] done = new boolean[1];
        synchronized (TAG) {
            getCloneAllThread().start(new Runnable() {
                @Override
                public void run() {
                    // A snapshot is taken so that each wrapper's flush runs without holding the
                    // sFLCache lock.
                    HashMap<String, FileLoggerWrapper> cache = new HashMap<String, FileLoggerWrapper>();
                    if (DoraemonSwitch.traceLockOpt()) {
                        if (sFLCacheV2.size() > 0) {
                            cache.putAll(sFLCacheV2);
                        }
                    } else {
                        synchronized (sFLCache) {
                            if (sFLCache.size() > 0) {
                                cache.putAll(sFLCache);
                            }
                        }
                    }

                    if (!cache.isEmpty()) {
                        Set<Map.Entry<String, FileLoggerWrapper>> entrys = cache.entrySet();
                        for (Map.Entry<String, FileLoggerWrapper> entry : entrys) {
                            entry.getValue().syncforceFlush();
                        }
                    }
                    // Reads the category directory under this wrapper's logger root, whatever
                    // category this wrapper itself logs to.
                    File file = new File(mFileLogger.getRootDir(), category);
                    readLogFormDir(file, from, to, segment, os);
                    synchronized (TAG) {
                        done[0] = true;
                        TAG.notifyAll();
                    }

                }
            });

            awaitClone(done);
        }

    }

    /**
     * Waits on TAG, which the caller holds, until the clone thread sets done[0]. An interrupt does
     * not end the wait, since the thread is still writing to the caller's stream; it is restored
     * once the clone is done. FileLoggerWrapper2's clone waits here too, on the same TAG.
     */
    static void awaitClone(boolean[] done) {
        boolean interrupted = false;
        while (!done[0]) {
            try {
                TAG.wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
                interrupted = true;
            }
        }
        if (interrupted) {
            java.lang.Thread.currentThread().interrupt();
        }
    }
}
