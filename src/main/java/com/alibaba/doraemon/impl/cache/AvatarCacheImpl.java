/*
 * Keeps avatar images in a size-limited disk LRU cache under the app's files directory. Each key
 * holds two values: value 0 is the raw data, and value 1 is a validity flag ("t" or "f") on its
 * first line with optional meta after it. The cache is opened lazily by the synchronized init() on
 * the first write, read, size, clear or remove call. Writers and remove take a per-key lock, then
 * write value 0 and always write and commit value 1 afterwards. Readers parse value 1 to build a
 * CacheEntityImpl whose integrity comes from the flag.
 */
package com.alibaba.doraemon.impl.cache;

import android.content.Context;
import android.os.StatFs;
import android.text.TextUtils;

import com.obtaren.qwnote.iot.util.MainLooperHandler;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.utils.ByteArrayPool;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.KeyLock;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * 头像磁盘缓存
 * cache file结构：
 * 第一个entry:缓存数据
 * 第二个entry:第一行为t表示值有效，f表示值无效；第二行为meta
 */
public class AvatarCacheImpl implements Cache {
    public static final String AVATAR_ARTIFACT = "AVATARCACHE";
    private final String TAG = "AvatarCacheImpl";
    private final Context mAppContext;
    private static final String DEFAULT_DIR = "";
    /**
     * Multiplies the partition size when sizing the cache; init() skips opening when it is 0. It
     * stays 1 here because setAppCacheFactor ignores its argument.
     */
    private float mAppCacheFactor = 1;
    /**
     * Null until init() succeeds. readFromHuge and clear replace it with a freshly opened instance
     * after deleting the old one.
     */
    private DiskLruCache mHugeCache;
    /**
     * Clamped to the range 1..5 by setCacheSizeExtendTimes.
     */
    private int mSizeExtendTimes = 1; //缓存大小扩展倍数

    private final int MAX_EXTEND_TIMES = 5; //保护, 最多5倍
    private final int APPCACHE_PROPORTION = 512;
    private final int MIN_APPCACHE_CAPACITY = 5 * 1024 * 1024; // 5M
    /**
     * Serialises writes and removes for the same key, so two editors never work on one entry at
     * once. Different keys do not block each other.
     */
    private KeyLock<String> mKeyLock = new KeyLock<String>();
    /**
     * Flag written as the first line of value 1: TRUE marks the data as complete, FALSE marks it
     * as partial.
     */
    private static final String TRUE = "t";
    private static final String FALSE = "f";
    public AvatarCacheImpl(Context context) {
        mAppContext = context.getApplicationContext();
    }

    /**
     * 初始化
     * @return 是否初始化成功
     */
    private synchronized boolean init() {
        File dirFile = null;

        if (mHugeCache == null && mAppCacheFactor != 0 && mAppContext.getCacheDir() != null) {
            String realDir = mAppContext.getFilesDir().getAbsolutePath();//应用的files目录
            long appTotalSize;
            //获取files目录所在分区的总空间
            try {
                StatFs sf = new StatFs(realDir);
                long blockSize = sf.getBlockSizeLong();
                long blockCount = sf.getBlockCountLong();
                appTotalSize = blockSize * blockCount;
            } catch (Exception e) {
                traceDelay(TAG, CommonUtils.getStackMsg(e));
                appTotalSize = 0;
            }

            //根据总空间和比例算出最终缓存空间
            appTotalSize = (long) (appTotalSize * mAppCacheFactor / APPCACHE_PROPORTION);

            //小于最小空间则使用最小空间
            if (appTotalSize < MIN_APPCACHE_CAPACITY) {
                appTotalSize = MIN_APPCACHE_CAPACITY;
            }

            //缓存空间按最大倍数扩大
            appTotalSize = appTotalSize * MAX_EXTEND_TIMES;

            traceDelay(TAG, TAG + " total size =" + appTotalSize);
            //获取缓存目录的dir
            try {
                String finalDir = new DDStringBuilder(realDir).append(File.separator).append("image")
                        .append(File.separator).append("avatar").toString();
                DoraemonLog.e(TAG, "finalDir="+finalDir);
                dirFile = new File(finalDir);
                if(dirFile.exists()){
                    traceDelay(TAG, TAG+" first dirFile length="+dirFile.length());
                } else {
                    traceDelay(TAG, TAG+" first dirFile not exists");
                }
                DoraemonLog.outLogDebug(TAG, CommonUtils.getAppendString(TAG + " init dirFile=", dirFile.getAbsolutePath(), ", totalSize=", appTotalSize));
                // App version 1 and two values per entry, matching the data and flag layout. The
                // appVersion and valueCount read back in clear() and readFromHuge reuse these.
                mHugeCache = DiskLruCache.open(dirFile, 1, 2, appTotalSize);
            } catch (Throwable e) {
                String exceptionType = "unKnown";
                if (e instanceof IOException){
                    exceptionType ="io";
                } else if (e instanceof VerifyError){
                    exceptionType ="verify";
                } else if (e.getCause() != null ) {
                    exceptionType = e.getCause().toString();
                }
                DoraemonSwitch.commitRateFail("avatar",
                    "avatar_cache_lru_exception", exceptionType, e.getMessage());
                traceDelay(TAG, CommonUtils.getAppendString(TAG, CommonUtils.getStackMsg(e)));
            }
        }
        traceDelay(TAG, CommonUtils.getAppendString(TAG+" init mHugeCache="+mHugeCache));
        boolean result = mHugeCache != null;
        if (!result){
            traceDelay(TAG, TAG +" init error");
        }
        if(dirFile!=null && dirFile.exists()){
            traceDelay(TAG, TAG+" second dirFile length="+dirFile.length());
        } else {
            traceDelay(TAG, dirFile==null?TAG+" second dirFile dirFile is null":TAG+" second dirFile not exists");
        }
        return result;
    }
    
    /**
     * Defers the log line by 3 seconds on the main looper instead of writing it at once. Messages
     * may therefore appear after the call that produced them has returned.
     */
    private void traceDelay(final String tag, final String error){
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                DoraemonLog.outLogError(tag, error);
            }
        };
        MainLooperHandler.instance().postDelayed(runnable, 3 * 1000);
    }
    /**
     * 写超大块数据
     * Build the cache data,first entry is stored cache data and second entry as integrity tag(t/f) and meta
     *
     * @param integrity    :是否预期完整
     */
    private boolean wirteHugeLocked(String key, long offset, InputStream fromStream, boolean integrity, byte[] meta) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "wirteHuge key is null");
            return false;
        }
        if (mHugeCache == null) {
            if (!init()) {
                return false;
            }
        }

        DiskLruCache.Editor editor = null;
        OutputStream os = null;

        try {
            editor = mHugeCache.edit(key);

            if (fromStream != null) {
                //将cache data写到第一个entry
                os = editor.newOutputStream(0, DiskLruCache.MODE_OFFSET, offset);

                byte[] buf = ByteArrayPool.getBuf(16 * 1024);
                int size = -1;

                // Copies in 16 KB chunks until the stream reports end of input.
                while ((size = fromStream.read(buf)) != -1) {
                    os.write(buf, 0, size);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
            integrity = false;
            return false;
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            //将标识位数据写到第二个entry
            if (editor != null) {
                OutputStream _os = null;
                try {
                    // The flag is written in the finally block so that a commit happens even after
                    // the return in the catch. Readers then see "f" for data that broke mid-copy.
                    _os = editor.newOutputStream(1, DiskLruCache.MODE_NEW, 0);
                    if (integrity) {
                        _os.write(TRUE.getBytes());
                    } else {
                        _os.write(FALSE.getBytes());
                    }
                    _os.write('\n');
                    if (meta != null && meta.length > 0) {
                        _os.write(meta, 0, meta.length);
                    }
                    editor.commit();
                } catch (Throwable e1) {
                    e1.printStackTrace();
                } finally {
                    if (_os != null) {
                        try {
                            _os.close();
                        } catch (Throwable e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 把大块缓存文件完整地写进cache
     * Build the cache data,first entry is stored cache data and second entry as integrity tag(t/f) and meta
     *
     * @return 数据是否完整写入
     */
    private boolean wirteHugeLocked(String key, InputStream stream, byte[] meta, boolean override) {
        if (mHugeCache == null) {
            if (!init()) {
                return false;
            }
        }

        boolean result = false;
        int size = 32 * 1024;
        byte[] buf = ByteArrayPool.getBuf(size);
        OutputStream os = null;
        DiskLruCache.Editor editor = null;
        int hugeSize = -1;
        try {
            editor = mHugeCache.edit(key);
            if (editor != null) {
                os = editor.newOutputStream(0, override ? DiskLruCache.MODE_APPEND : DiskLruCache.MODE_NEW, 0);
                // 读到-255时停止写入，数据标记为不完整
                while ((hugeSize = stream.read(buf)) != -1 && hugeSize != -255) {
                    os.write(buf, 0, hugeSize);
                }
                result = hugeSize == -1;
            }
        } catch (IOException e) {
            CommonUtils.printStackTrace(TAG, e);
        } finally {
            if (os != null) {
                try {
                    os.flush();
                    os.close();
                } catch (IOException e1) {
                    CommonUtils.printStackTrace(TAG, e1);
                }
            }
            // The 32 KB buffer is returned to the pool before value 1 is written, since the copy
            // loop is finished by then.
            ByteArrayPool.returnBuf(buf);
            OutputStream _os = null;
            try {
                if (editor != null) {
                    _os = editor.newOutputStream(1, DiskLruCache.MODE_NEW, 0);
                    if (result) {
                        _os.write(TRUE.getBytes());
                    } else {
                        _os.write(FALSE.getBytes());
                    }
                    _os.write('\n');
                    if (meta != null && meta.length > 0) {
                        _os.write(meta, 0, meta.length);
                    }
                    editor.commit();
                }
            } catch (IOException e) {
                CommonUtils.printStackTrace(TAG, e);
            } finally {
                if (_os != null) {
                    try {
                        _os.close();
                    } catch (IOException e) {
                        CommonUtils.printStackTrace(TAG, e);
                    }
                }
            }
        }

        return result;
    }

    /**
     * 从磁盘读取缓存
     */
    private CacheEntity readFromHuge(String key) {
        DiskLruCache.Snapshot snapshot = null;
        InputStream is = null;
        InputStream metaIs = null;

        try {
            snapshot = mHugeCache.get(key);
            if (snapshot == null) {
                return null;
            }

            //Add mark and reset supported in BufferedInputStream,can be used for sek operation。when reset is called,we should reget inputstream
            is = new BufferedInputStream(snapshot.getInputStream(0)) {
                @Override
                public synchronized void mark(int readlimit) {
                    if (buf != null) { //only allocate remain content cache buf
                        // Caps the mark limit at the current buffer length when a buffer exists,
                        // so marking never grows the buffer. For example, with an 8 KB buffer,
                        // mark(1 MB) becomes mark(8 KB).
                        int bufferlimit = Math.min(buf.length, readlimit);
                        super.mark(bufferlimit);
                    } else {
                        super.mark(readlimit);
                    }
                }

                @Override
                public synchronized void reset() throws IOException {
                    // With no valid mark, reset clears the buffer state and reopens value 0 from a
                    // new snapshot. Reading then restarts at byte 0 instead of throwing.
                    if (markpos == -1) {
                        pos = 0;
                        count = 0;
                        marklimit = 0;
                        markpos = 0;
                        if (in != null) {
                            in.close();
                        }

                        DiskLruCache.Snapshot tmpsnapshot = mHugeCache.get(key);
                        if (tmpsnapshot != null) {
                            in = tmpsnapshot.getInputStream(0);
                        }

                    } else {
                        super.reset();
                    }
                }
            };

            // 获取元数据长度
            long metaLen = snapshot.getLength(1);
            // 第二个Entry，存放元数据和有效性标识
            metaIs = snapshot.getInputStream(1);
            //第二个Entry为空，没有有效性标识和meta
            if (metaLen <= 0) {
                return new CacheEntityImpl(is, null, snapshot.getLength(0), false);
            }

            if (metaIs != null) {
                BufferedReader br = new BufferedReader(new InputStreamReader(metaIs));
                // 第一行，缓存有效性标识
                String validFlag = br.readLine();
                if (validFlag == null) {
                    return new CacheEntityImpl(is, null, snapshot.getLength(0), false);
                }
                // Meta byte length is the total minus the flag and its newline. For example,
                // "t\nabc" is 5 bytes, so 5 − 1 − 1 = 3. Meta is kept only when this is positive
                // and the second line is non-empty.
                long metaRealLen = metaLen - validFlag.getBytes().length - 1;

                String strMeta = br.readLine();
                if (strMeta != null && metaRealLen > 0 && !TextUtils.isEmpty(strMeta)) {
                    byte[] meta = strMeta.getBytes();
                    return new CacheEntityImpl(is, meta, snapshot.getLength(0), TRUE.equals(validFlag));
                } else {
                    return new CacheEntityImpl(is, null, snapshot.getLength(0), TRUE.equals(validFlag));
                }
            } else {
                return new CacheEntityImpl(is, null, snapshot.getLength(0), false);
            }
        } catch (IOException e) {
            CommonUtils.printStackTrace(TAG, e);
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e1) {
                    CommonUtils.printStackTrace(TAG, e1);
                }
            }
            return null;
        } catch (IllegalStateException e) {
            try {
                mHugeCache.delete();
                File cacheDir = mHugeCache.getDirectory();
                mHugeCache = DiskLruCache.open(cacheDir, mHugeCache.appVersion, mHugeCache.valueCount, mHugeCache.getMaxSize());
            } catch (Throwable e1) {
                e1.printStackTrace();
                CommonUtils.printStackTrace(TAG, e1);
            }
            return null;
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is logged and turned into null only in running mode 4; in
            // other modes it propagates to the caller.
            if ( Doraemon.getRunningMode() == 4) {
                CommonUtils.printStackTrace(TAG, e);
            } else {
                throw e;
            }
            return null;
        } finally {
            // Only the value 1 stream is closed here. The value 0 stream lives on inside the
            // returned entity.
            if (metaIs != null) {
                try {
                    metaIs.close();
                } catch (Throwable e) {
                    CommonUtils.printStackTrace(TAG, e);
                }
            }
        }
    }

    /**
     * 获取缓存大小
     * @return 缓存大小
     */
    @Override
    public long getCacheSize() {
        if (mHugeCache == null) {
            if (!init()) {
                return 0;
            }
        }
        return mHugeCache.size();
    }

    /**
     * 往缓存中追加数据
     */
    @Override
    public boolean appendHuge(String key, InputStream fromStream,byte[] meta)
    {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        mKeyLock.lock(key);
        try
        {
            return wirteHugeLocked(key, fromStream, meta,true);
        }
        finally
        {
            mKeyLock.unlock(key);
        }
    }

    /**
     * 写大块数据，从指定的offset开始写
     */
    @Override
    public boolean wirteHuge(String key, long offset, InputStream fromStream, boolean integrity, byte[] meta) {
        mKeyLock.lock(key);
        try
        {
            return wirteHugeLocked(key,offset, fromStream,integrity,meta);
        } finally
        {
            mKeyLock.unlock(key);
        }
    }

    /**
     * 写大块数据，没有offset
     */
    @Override
    public boolean wirteHuge(String key, InputStream fromStream, byte[] meta) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "wirteHuge key is null");
            return false;
        }

        mKeyLock.lock(key);
        try
        {
            return wirteHugeLocked(key, fromStream, meta,false);
        }
        finally
        {
            mKeyLock.unlock(key);
        }
    }

    // 不支持写入value型缓存
    @Override
    public boolean write(String key, byte[] data, int size, byte[] meta) {
        return false;
    }

    @Override
    public boolean write(String key, byte[] data, byte[] meta) {
        return false;
    }

    @Override
    public void setAppCacheFactor(float factor) {

    }

    @Override
    public void setSdcardFactor(float factor) {

    }

    @Override
    public void setCacheDir(String dir) {

    }

    /**
     * 判断是否包含完整的cache
     */
    @Override
    public boolean has(String key) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "has key is null");
            return false;
        }
        if (mHugeCache == null) {
            return false;
        }
        CacheEntity cacheEntity= readFromHuge(key);
        boolean result = false;
        if( cacheEntity != null){
            result = cacheEntity.isIntegrity();
            cacheEntity.closeCacheData();
        }
        return result;
    }

    /**
     * 读取缓存
     */
    @Override
    public CacheEntity read(String key) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "read key is null");
            return null;
        }

        if (mHugeCache == null) {
            if (!init()) {
                return null;
            }

        }
        return readFromHuge(key);
    }

    /**
     * 清空缓存
     */
    @Override
    public boolean clear() {
        if (mHugeCache == null) {
            if (!init()) {
                return false;
            }
        }
        try {
            mHugeCache.delete();
            File cacheDir = mHugeCache.getDirectory();
            mHugeCache = DiskLruCache.open(cacheDir, mHugeCache.appVersion, mHugeCache.valueCount, mHugeCache.getMaxSize());
        } catch (IOException e) {
            CommonUtils.printStackTrace(TAG,e);
        }
        return true;
    }

    @Override
    public void setCacheSizeExtendTimes(int times) {
        // Clamps to 1..5. For example, 0 becomes 1 and 9 becomes 5.
        times = times < 1 ? 1 : times;
        mSizeExtendTimes = times > MAX_EXTEND_TIMES ? MAX_EXTEND_TIMES : times;
    }

    /**
     * 删除key对应的文件
     */
    @Override
    public boolean remove(String key) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "remove key is null");
            return false;
        }

        if(mHugeCache == null) {
            if(!init()) {
                return false;
            }
        }

        mKeyLock.lock(key);
        boolean result = false;
        try {
            result = mHugeCache.remove(key);

        } catch (Throwable e) {
            CommonUtils.printStackTrace(TAG, e);
        } finally {
            mKeyLock.unlock(key);
        }

        return result;
    }
    @Override
    public void close() {
        try {
            if (mHugeCache != null) {
                mHugeCache.close();
            }
        } catch (IOException e) {
            CommonUtils.printStackTrace(TAG,e);
        }
    }
}
