/*
 * Two-tier disk cache. Small entries go into a single-file ChocolateCache, which has an in-memory
 * hash index and a data file of 128-byte blocks. Large streamed objects go into a DiskLruCache
 * that keeps two values per key: value 0 holds the data, and value 1 holds a "t"/"f" completeness
 * line followed by description bytes. Both stores are opened lazily by init(), which picks
 * external or app-private storage, sizes them from the volume capacity and the configured factors,
 * and places the small-store file in a per-process subdirectory. Reads try the small store first
 * and fall back to the huge store under a per-key lock. Byte-array writes reach only the small
 * store, and stream writes only the huge store. The setters only take effect if they are called
 * before init() succeeds.
 */
package com.alibaba.doraemon.impl.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.cache.Cache;
import com.alibaba.doraemon.cache.CacheCfg;
import com.alibaba.doraemon.cache.CacheEntity;
import com.alibaba.doraemon.utils.ByteArrayPool;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.KeyLock;
import com.obtaren.qwnote.device.sdk.bundle.R;
import chocolate.cache.ChocolateCache;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class CacheImpl implements com.alibaba.doraemon.cache.Cache, CacheCfg {

    private final String TAG = "Cache";
    private String mCacheDir = null;
    /**
     * Multiplies the external volume's capacity before dividing by SDCARD_PROPORTION; zero makes
     * init() skip the external branch entirely.
     */
    private float mSdcardFactor = 1.0f;     //当external可用时，设置可用大小的系数
    /**
     * Same role as mSdcardFactor, but for the app-private branch, where the divisor is
     * APPCACHE_PROPORTION; zero disables that branch.
     */
    private float mAppCacheFactor = 1.0f;   //当期internal可用时，设置可用大小的系数
    /**
     * Kept in 1..MAX_EXTEND_TIMES by setCacheSizeExtendTimes. It scales only the small store's
     * size; the huge store always gets five times the base size.
     */
    private int mSizeExtendTimes = 1;       //缓存大小的放大倍数，最大为5倍
    /**
     * Only a request for the internal directory: init() also requires the resource string to be
     * "true" and the DoraemonSwitch image-cache flag to be on.
     */
    private boolean mIsInternalCache = false;
    private final int MAX_EXTEND_TIMES = 5;
    /**
     * Divisor for external capacity. Example: a 64 GiB volume with factor 1 gives 68719476736 /
     * 204 ≈ 321 MiB, before the floor and the default-directory cap are applied.
     */
    private final int SDCARD_PROPORTION = 204;
    /**
     * Divisor for app-private capacity. Example: a 32 GiB volume with factor 1 gives 64 MiB.
     */
    private final int APPCACHE_PROPORTION = 512;
    /**
     * Lower bound for the app-private base size and for the int size passed to the small store.
     */
    private final int MIN_APPCACHE_CAPACITY = 5 * 1024 * 1024;
    /**
     * Lower bound for the external base size, applied after the factor and before the
     * default-directory cap.
     */
    private final int MIN_SDCARD_CAPACITY = 20 * 1024 * 1024;
    private final String CACHE_FILE = "chocolate.cache";
    private final long ROOT_CACHE_MAX_CACHE_SIZE = 1073741824L;

    /**
     * Null until init() succeeds; every public method except has() triggers init() while this or
     * mHugeCache is missing.
     */
    private ChocolateCache mCache;
    private DiskLruCache mHugeCache;
    private Context mAppContext;
    /**
     * Serialises huge-store access per key across the read fallback, remove and all streamed
     * writes, so an edit of a key never interleaves with a read of the same key.
     */
    private KeyLock<String> mKeyLock = new KeyLock<String>();
    /**
     * Subdirectory name used under the chosen cache root when setCacheDir was never called.
     */
    private static final String DEFAULT_DIR = "";

    /**
     * Written as the first line of huge-store value 1 when the data stream was fully consumed;
     * FALSE marks partial data.
     */
    private static final String TRUE = "t";
    private static final String FALSE = "f";

    /**
     * Read once at class load. When it is on, a NullPointerException from StatFs in the external
     * branch is logged instead of rethrown.
     */
    private static boolean sIsFixStatFNpe = DoraemonSwitch.isFeatureOpen("general", "fix_statf_npe_android", false);

    /**
     * Returns null for an empty path. Before opening, it replaces the shared instances registry
     * with a ConcurrentHashMap if the registry is missing or an empty HashMap, doing this under
     * the class lock so the swap happens once. Opening is then synchronised on the interned path,
     * so two threads asking for the same file are serialised while different files open in
     * parallel. Any other code that locks the same interned string also contends here.
     */
    private ChocolateCache openChocolate(int size, String indexFile) {
        ChocolateCache cc = null;
        if (TextUtils.isEmpty(indexFile)) {
            return null;
        }
        synchronized (ChocolateCache.class) {
            if (ChocolateCache.instances == null || (ChocolateCache.instances instanceof HashMap && ChocolateCache.instances.isEmpty())) {
                ChocolateCache.instances = new ConcurrentHashMap<>();
            }
        }
        synchronized (indexFile.intern()) {
            cc = ChocolateCache.getInstance(indexFile, size);
        }
        return cc;
    }

    /**
     * Only the application context is kept, so the cache holds no reference to the passed Activity
     * or Service itself.
     */
    public CacheImpl(Context ctx) {
        this.mAppContext = ctx.getApplicationContext();
    }

    /**
     * 清理小文件缓存与大文件缓存
     */
    @Override
    public boolean clear() {
        // init() runs only when one of the stores is missing; if it fails, nothing is touched and
        // false is returned.
        if ((mCache != null && mHugeCache != null) || init()) {
            try {
                //删除DiskLruCache的文件后，在原目录重新打开
                mHugeCache.delete();
                File dir = mHugeCache.getDirectory();
                mHugeCache = DiskLruCache.open(dir, mHugeCache.appVersion, mHugeCache.valueCount, mHugeCache.getMaxSize());
            } catch (java.io.IOException e) {
                CommonUtils.printStackTrace(TAG, e);
            }

            //清空小文件缓存：截断数据文件，只保留128字节的文件头，并重置索引
            ChocolateCache cache = mCache;
            // The write lock excludes read() and has(), which hold the read lock while they walk
            // the index.
            cache.rwLock.writeLock().lock();
            try {
                if (cache.closed) {
                    return false;
                }
                // The index is reset before the data file is truncated, so a truncate failure
                // returns false with an empty index but the old data still on disk.
                cache.indexMap.clear();
                try {
                    // Truncating to 128 keeps block 0, the file header; the layout restarts as a
                    // new file's: the index segment at block 1, data from block 12.
                    cache.fileChannel.truncate(128L);
                } catch (IOException e) {
                    Log.e("ChocolateCache", "clear data failed: " + e.getMessage());
                    return false;
                }
                ((Buffer) cache.indexBuffer).position(22);
                cache.fileInfo.startBlock = 1;
                cache.fileInfo.lastStartBlock = 0;
                cache.fileInfo.endBlock = 12;
                return true;
            } finally {
                cache.rwLock.writeLock().unlock();
            }
        }

        return false;
    }

    /**
     * 获得cache实际占用空间
     */
    @Override
    public long getCacheSize() {
        // Returns huge-store size plus the small data file length. A file that holds only its
        // 128-byte header counts as 0, so 128 gives 0 while 4224 gives 4224. Returns 0 if init
        // fails.
        if ((mCache != null && mHugeCache != null) || init()) {
            long smallSize = 0L;
            try {
                // A failed size read counts as 0 rather than failing the whole call.
                smallSize = mCache.fileChannel.size();
            } catch (IOException e) {
                //读取失败时按0计算
            }
            //只有128字节的文件头时视为空
            if (smallSize <= 128L) {
                smallSize = 0L;
            }
            return mHugeCache.size() + smallSize;
        }

        return 0;
    }

    /**
     * 查询是否包含key对象
     */
    @Override
    public boolean has(String key) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "has key is null");
            return false;
        }
        // Unlike the other entry points, has() never calls init(), so it returns false until
        // another call has opened the stores.
        if (mCache != null && mHugeCache != null) {
            boolean contains = false;
            mCache.rwLock.readLock().lock();
            try {
                // The small store is judged from the in-memory index alone, with no data-file
                // read, no expiry check and no key comparison; only the first entry of the hash
                // bucket is consulted.
                if (!mCache.closed) {
                    int hashCode = key.hashCode();
                    SparseArray<ChocolateCache.CacheItem> entries = mCache.indexMap.get(hashCode);
                    if (entries != null) {
                        if (entries.size() == 0) {
                            // Empty buckets are pruned here as in read(), so later lookups skip
                            // them.
                            mCache.indexMap.remove(hashCode);
                        } else {
                            contains = entries.get(0) != null;
                        }
                    }
                }
            } finally {
                mCache.rwLock.readLock().unlock();
            }

            if (contains) {
                return true;

            } else {    //普通DiskLruCache中查找
                // On a small-store miss, a huge-store entry only counts if its completeness flag
                // is "t". closeCacheData then closes the value-0 stream that readFromHuge left
                // open.
                CacheEntity ce = readFromHuge(key);

                if (ce == null) return false;
                boolean ret = ce.isIntegrity();
                ce.closeCacheData();

                return ret;
            }
        }

        return false;
    }

    /**
     * 读取key对应的缓存
     */
    @Override
    public CacheEntity read(String key) {
        // Empty or null keys are rejected before any store is opened.
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "read key is null");
            return null;
        }
        if ((mCache != null && mHugeCache != null) || init()) {

            ChocolateCache cache = mCache;
            ChocolateCache.ByteBlobs blob = null;
            ChocolateCache.CacheItem entry = null;
            boolean readFailed = false;
            cache.rwLock.readLock().lock();
            try {
                // The labelled block lets each miss condition jump to the shared finally, which
                // releases the entry and the read lock exactly once.
                lookup:
                {
                    // A data file deleted from disk is treated as a miss even though the index
                    // still lists it.
                    if (cache.closed || !cache.file.exists()) {
                        break lookup;
                    }
                    System.nanoTime();
                    int hashCode = key.hashCode();
                    SparseArray<ChocolateCache.CacheItem> entries = cache.indexMap.get(hashCode);
                    if (entries == null) {
                        break lookup;
                    }
                    if (entries.size() == 0) {
                        cache.indexMap.remove(hashCode);
                        break lookup;
                    }
                    entry = entries.get(0);
                    if (entry == null) {
                        break lookup;
                    }
                    // Expired entries are dropped from the bucket, and the lookup then falls
                    // through to the huge store.
                    if (cache.isExpired(entry)) {
                        entries.remove(0);
                        break lookup;
                    }
                    //每个块128字节
                    int offset = entry.block * 128;
                    // The pooled buffer is returned in the finally below on every path, including
                    // IOException.
                    ByteBuffer buffer = cache.bufferPool.obtain();
                    try {
                        String error = null;
                        parse:
                        {
                            //读取25字节的记录头
                            ((Buffer) buffer).position(999);
                            // The record header is 25 bytes; a short read becomes an "error"
                            // warning and a miss, not an exception.
                            if (cache.fileChannel.read(buffer, offset) != 25) {
                                error = "read cache header failed";
                                break parse;
                            }
                            ((Buffer) buffer).position(999);
                            ChocolateCache.EntryHeader header;
                            // A record whose first int is not the expected marker gets a null
                            // header and is reported as corrupt data.
                            if (buffer.getInt() != 538052376) {
                                header = null;
                            } else {
                                // Java evaluates constructor arguments left to right, so the
                                // getters consume the header fields in their on-disk order;
                                // reordering the arguments would misread the record.
                                header = new ChocolateCache.EntryHeader(buffer.get(), buffer.getInt(), buffer.getShort(), null, buffer.getInt());
                                header.keyLength = buffer.getShort();
                                header.hits = buffer.get();
                                header.reserved = buffer.get();
                                header.reserved2 = buffer.getShort();
                                header.checksum = buffer.getInt();
                            }
                            // Rejects records whose key length differs from the lookup key's byte
                            // length in the platform charset, whose data plus description exceed
                            // 5242880 bytes, or whose key exceeds 1024 bytes.
                            if (header == null || header.keyLength != key.getBytes().length
                                    || header.valueLength + header.extraLength > 5242880 || header.keyLength > 1024) {
                                error = "err cache data";
                                break parse;
                            }
                            // Example: a record at block 2 with a 10-byte key and 100 bytes of
                            // data has its header at 256, key at 281, data at 291 and description
                            // at 391.
                            int keyOffset = offset + 25;
                            // The key is read into the pooled buffer's backing array; a short read
                            // is reported as a key error.
                            int read = cache.fileChannel.read(ByteBuffer.wrap(buffer.array(), 0, header.keyLength), keyOffset);
                            short keyLength = header.keyLength;
                            if (keyLength != read) {
                                error = "read cache key err";
                                break parse;
                            }
                            header.key = new String(buffer.array(), 0, keyLength);
                            // Two keys with the same hashCode share a bucket, so a stored key that
                            // differs from the lookup key is treated as a miss.
                            if (!key.equals(header.key)) {
                                error = "hash Conflict";
                                break parse;
                            }
                            // Data and description each get an exactly sized array and must be
                            // filled by one positional read; a partial read counts as a failure.
                            ByteBuffer data = ByteBuffer.allocate(header.valueLength);
                            int dataOffset = keyOffset + header.keyLength;
                            if (cache.fileChannel.read(data, dataOffset) != header.valueLength) {
                                error = "read data failed";
                                break parse;
                            }
                            ByteBuffer description = ByteBuffer.allocate(header.extraLength);
                            int descriptionOffset = dataOffset + header.valueLength;
                            if (cache.fileChannel.read(description, descriptionOffset) != header.extraLength) {
                                error = "read description failed";
                                break parse;
                            }
                            // blob.key carries the data bytes and blob.value the description;
                            // CacheEntityImpl receives them in that order below.
                            blob = cache.new ByteBlobs();
                            blob.key = data.array();
                            blob.value = description.array();

                            //更新命中次数，每3次写回一次记录头
                            if (entry.hits == 0) {
                                entry.hits = header.hits;
                            }
                            entry.incrementHits();
                            byte hits = entry.hits;
                            // The header is written back only when the count is a multiple of 3
                            // and at most 30. Example: a stored count of 5 becomes 6 after hit()
                            // and is written back; counts above 30 are never persisted again.
                            if (hits % 3 == 0 && hits <= 30) {
                                header.hits = hits;
                                ((Buffer) buffer).position(999);
                                ChocolateCache.EntryHeader.writeTo(buffer, header);
                                ((Buffer) buffer).position(999);
                                cache.fileChannel.write(buffer, entry.block * 128);
                            }
                        }
                        if (error != null) {
                            Log.w("ChocolateCache", error);
                        }
                    } catch (IOException e) {
                        // An IOException discards any blob built before it, so a half-read record
                        // is never returned.
                        readFailed = true;
                        Log.e("ChocolateCache", "read cache failed: " + e.getMessage());
                    } finally {
                        cache.bufferPool.recycle(buffer);
                    }
                }
            } finally {
                // isWorthKeeping, together with a fully read blob, decides whether the
                // record is written again with put(); that put runs only after the read lock is
                // released.
                boolean rewrite = entry != null && cache.isWorthKeeping(entry) && blob != null;
                cache.rwLock.readLock().unlock();
                if (rewrite) {
                    cache.put(key, blob.key, blob.value);
                    try {
                        cache.rwLock.readLock().lock();
                    } finally {
                        cache.rwLock.readLock().unlock();
                    }
                }
            }
            if (readFailed) {
                blob = null;
            }

            // The small store missed, expired or failed, so the huge store is consulted under the
            // per-key lock to avoid racing a concurrent streamed write of the same key.
            if (blob == null) {
                try {
                    mKeyLock.lock(key);
                    return readFromHuge(key);
                } finally {
                    mKeyLock.unlock(key);
                }
            } else {
                return new CacheEntityImpl(blob.key, blob.value);
            }
        }
        return null;
    }

    /**
     * 删除这个key
     */
    @Override
    public boolean remove(String key) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "remove key is null");
            return false;
        }
        if ((mCache != null && mHugeCache != null) || init()) {
            // The small store is removed first. mHugeCache.remove is attempted only if that
            // reports true, so the method returns true only when both removals succeed.
            boolean ok = mCache.remove(key);
            try {
                mKeyLock.lock(key);
                if (ok) {
                    ok = mHugeCache.remove(key);
                }

            } catch (Throwable e) {
                CommonUtils.printStackTrace(TAG, e);
            } finally {
                mKeyLock.unlock(key);
            }

            return ok;
        }
        return false;
    }

    /**
     * 加入一个entity
     */
    @Override
    public boolean write(String key, byte[] description, byte[] value) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "wirte key is null");
            return false;
        }
        try {
            if (mCache == null) {
                if (false == init()) {
                    return false;
                }
            }
            boolean ok = mCache.put(key, description, value);
            if (!ok) {
                return false;
            }
        } catch (Exception e) {
            // After any exception the write waits 50 ms and retries once; an exception from the
            // retry propagates to the caller.
            try {
                Thread.sleep(50);
            } catch (Throwable e1) {
                //忽略
            }
            if (mCache == null) {
                if (false == init()) {
                    return false;
                }
            }
            boolean ok = mCache.put(key, description, value);
            if (!ok) {
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean write(String key, byte[] description, int descriptionLen, byte[] value) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "wirte key is null");
            return false;
        }
        try {
            if (mCache == null) {
                if (false == init()) {
                    return false;
                }
            }
            boolean ok = mCache.putSlice(key, description, descriptionLen, value);
            if (!ok) {
                return false;
            }
        } catch (Exception e) {
            try {
                Thread.sleep(50);
            } catch (Throwable e1) {
                //忽略
            }
            if (mCache == null) {
                if (false == init()) {
                    return false;
                }
            }
            boolean ok = mCache.putSlice(key, description, descriptionLen, value);
            if (!ok) {
                return false;
            }
        }
        return true;
    }

    /**
     * 追加一段 <br/>
     * 注意：直接追加到key对于的value对应的默认存放区域，不支持追加到descrip区域
     */
    @Override
    public boolean appendHuge(String key, InputStream in, byte[] descrip) {
        if (TextUtils.isEmpty(key)) {
            return false;
        }
        try {
            mKeyLock.lock(key);
            return wirteHugeLocked(key, in, descrip, true);
        } finally {
            mKeyLock.unlock(key);
        }
    }

    @Override
    public void close() {
        if (mCache != null) {
            mCache.close();
        }
        try {
            if (mHugeCache != null) mHugeCache.close();
        } catch (IOException e) {
            CommonUtils.printStackTrace(TAG, e);
        }

    }

    @Override
    public void setAppCacheFactor(float apf) {
        mAppCacheFactor = apf;
    }

    @Override
    public void setCacheDir(String dir) {
        mCacheDir = dir;
    }

    @Override
    public void setCacheSizeExtendTimes(int times) {

        if (times < 1) {
            times = 1;
        }
        if (times > MAX_EXTEND_TIMES) {
            times = MAX_EXTEND_TIMES;
        }
        mSizeExtendTimes = times;
    }

    @Override
    public void setInternalCache() {
        mIsInternalCache = true;
    }

    @Override
    public void setSdcardFactor(float sdf) {
        mSdcardFactor = sdf;
    }

    /**
     * 加入一个大对象
     */
    @Override
    public boolean wirteHuge(String key, long size, InputStream in, boolean inline, byte[] descrip) {
        try {
            mKeyLock.lock(key);
            return wirteHugeLocked(key, size, in, inline, descrip);
        } finally {
            mKeyLock.unlock(key);
        }
    }

    /**
     * 加入一个大对象,默认
     */
    @Override
    public boolean wirteHuge(String key, InputStream in, byte[] descrip) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "wirteHuge key is null");
            return false;
        }
        try {
            mKeyLock.lock(key);
            return wirteHugeLocked(key, in, descrip, false);
        } finally {
            mKeyLock.unlock(key);
        }
    }

    /**
     * Tries external storage first, when it is mounted and mSdcardFactor is nonzero. If either
     * store is still null afterwards, it retries in the app-private cache directory. Returns true
     * only when both stores are open. It is synchronised, but callers test the fields outside this
     * lock, so two callers may both run it.
     */
    private synchronized boolean init() {
        String dir = (null == mCacheDir) ? DEFAULT_DIR : mCacheDir;
        String state = null;
        try {
            state = Environment.getExternalStorageState();
        } catch (Exception e) {
            DoraemonLog.outLogError(TAG, CommonUtils.getStackMsg(e));
        }
        if (state != null && state.equals(Environment.MEDIA_MOUNTED) && mSdcardFactor != 0) {
            File dirFile = null;
            try {
                // The internal cache directory is used only when all three conditions hold;
                // otherwise the app's external cache directory is used.
                if (mIsInternalCache && TextUtils.equals(mAppContext.getString(R.string.and_enable_internal_cache), "true") && DoraemonSwitch.isEnableInternalImageCache()) {
                    dirFile = mAppContext.getCacheDir();
                    DoraemonLog.i(TAG, "use internal cache");
                } else {
                    dirFile = mAppContext.getExternalCacheDir();
                }
            } catch (Throwable e) {
                DoraemonLog.outLogError(TAG, CommonUtils.getStackMsg(e));
            }
            String cacheDir = (null != dirFile) ? dirFile.getAbsolutePath() : null;
            // If neither directory could be obtained, the external storage root becomes the cache
            // root.
            if (TextUtils.isEmpty(cacheDir)) {
                cacheDir = Environment.getExternalStorageDirectory().getAbsolutePath();
            }

            long totalSize = 0L;
            try {
                StatFs cacheStats = new StatFs(cacheDir);
                // StatFs gives the volume's total capacity, block size times block count, not its
                // free space. If StatFs throws IllegalArgumentException, totalSize stays 0 and the
                // floor below applies.
                totalSize = cacheStats.getBlockSizeLong() * cacheStats.getBlockCountLong();
                totalSize = (long) (totalSize * mSdcardFactor / SDCARD_PROPORTION);
            } catch (IllegalArgumentException e) {
                DoraemonLog.outLogError(TAG, CommonUtils.getStackMsg(e));
            } catch (NullPointerException e) {
                // The NullPointerException is rethrown out of init() unless the switch read at
                // class load is on.
                if (!sIsFixStatFNpe) {
                    throw e;
                } else {
                    DoraemonLog.outLogError(TAG, CommonUtils.getStackMsg(e));
                }
            }

            if (totalSize < MIN_SDCARD_CAPACITY) {
                totalSize = (long) MIN_SDCARD_CAPACITY;
            }

            boolean restrictDefaultCacheSizeSwitch = DoraemonSwitch.isFeatureOpen("general", "restrict_default_cache_size_android", true);
            boolean cacheDirEmpty = TextUtils.isEmpty(dir);
            // With no custom directory, the base size is capped at 214748364 bytes. Example: the
            // 321 MiB from a 64 GiB volume is cut to about 205 MiB.
            if (restrictDefaultCacheSizeSwitch && cacheDirEmpty) {
                totalSize = Math.min(totalSize, 214748364L);   // 默认目录时限制缓存大小
            }

            // The small store takes an int size, so the product is clamped to Integer.MAX_VALUE.
            // Example: 214748364 × 5 = 1073741820 fits, while 1 GiB × 5 would be clamped.
            long tlSz = mSizeExtendTimes * totalSize;
            if (tlSz > Integer.MAX_VALUE) {
                tlSz = Integer.MAX_VALUE; //筛到int型上限
            }
            int tuneLogLength = (int) tlSz;

            if (tuneLogLength < MIN_APPCACHE_CAPACITY) {
                tuneLogLength = MIN_APPCACHE_CAPACITY;
            }
            DoraemonLog.outLogDebug("TAG", CommonUtils.getAppendString("CacheImp.init1:[", dir, "]totalSize=", totalSize,
                    ",tlSz=", tuneLogLength, " ,IsFixStatFNpe:", sIsFixStatFNpe));

            try {
                // The small store lives in a per-process subfolder of root/dir. The huge store
                // uses root/dir directly, so it is shared by all processes, with a limit of five
                // times the base size that does not depend on mSizeExtendTimes.
                File file = new File(cacheDir, dir);
                DoraemonLog.outLogDebug("TAG", CommonUtils.getAppendString("init dirFile=", file.getAbsolutePath()));
                String cacheFilePath = file.getAbsolutePath();
                cacheFilePath = processIndependent(mAppContext, cacheFilePath, CACHE_FILE);
                mCache = openChocolate(tuneLogLength, cacheFilePath);
                mHugeCache = DiskLruCache.open(file, 1, 2, totalSize * 5);

            } catch (Throwable e) {
                DoraemonLog.outLogError(TAG, CommonUtils.getStackMsg(e));
            }
        }

        // The fallback also runs when only one store opened, and it reassigns both fields.
        if (mCache == null || mHugeCache == null) {
            // 外部存储不可用时使用私有缓存目录
            if (mAppCacheFactor != 0 && mAppContext.getCacheDir() != null) {
                String cacheDir = mAppContext.getCacheDir().getAbsolutePath();
                // Unlike the external branch, the StatFs constructor sits outside any try, so its
                // exceptions propagate out of init().
                StatFs cacheStats = new StatFs(cacheDir);
                long totalSize = 0;
                try {
                    totalSize = cacheStats.getBlockSizeLong() * cacheStats.getBlockCountLong();
                } catch (Exception e) {
                    DoraemonLog.outLogError(TAG, CommonUtils.getStackMsg(e));
                }
                // Computed even if the capacity read failed, in which case it is 0 and the floor
                // raises it to 5 MiB.
                totalSize = (long) (totalSize * mAppCacheFactor / APPCACHE_PROPORTION);

                if (totalSize < MIN_APPCACHE_CAPACITY) {
                    totalSize = MIN_APPCACHE_CAPACITY;
                }
                boolean restrictDefaultCacheSizeSwitch = DoraemonSwitch.isFeatureOpen("general", "restrict_default_cache_size_android", true);
                boolean cacheDirEmpty = TextUtils.isEmpty(dir);
                if (restrictDefaultCacheSizeSwitch && cacheDirEmpty) {
                    totalSize = Math.min(totalSize, 214748364L);   // 默认目录时限制缓存大小
                }

                long tlSz = mSizeExtendTimes * totalSize;
                if (tlSz > Integer.MAX_VALUE) {
                    tlSz = Integer.MAX_VALUE; //筛到int型上限
                }
                int tuneLogLength = (int) tlSz;

                if (tuneLogLength < MIN_APPCACHE_CAPACITY) {
                    tuneLogLength = MIN_APPCACHE_CAPACITY;
                }
                DoraemonLog.outLogDebug("TAG", CommonUtils.getAppendString("CacheImp.init2:[", getClass().getName(),
                        "]totalSize=", totalSize, ",tlSz=", tuneLogLength));
                try {
                    File file = new File(cacheDir, dir);
                    DoraemonLog.outLogDebug("TAG", CommonUtils.getAppendString("init dirFile=", file.getAbsolutePath()));
                    String cacheFilePath = file.getAbsolutePath();
                    cacheFilePath = processIndependent(mAppContext, cacheFilePath, CACHE_FILE);
                    mCache = openChocolate(tuneLogLength, cacheFilePath);
                    mHugeCache = DiskLruCache.open(file, 1, 2, totalSize * 5);
                } catch (VerifyError e) {
                    String stack = CommonUtils.getStackMsg(e);
                    DoraemonLog.outLogError(TAG, stack);
                } catch (IOException e) {
                    String stack = CommonUtils.getStackMsg(e);
                    DoraemonLog.outLogError(TAG, stack);
                }
            }
        }
        DoraemonLog.outLogDebug("TAG", CommonUtils.getAppendString("init mCache=" + mCache, " mHugeCache=" + mHugeCache));
        return null != mCache && null != mHugeCache;
    }

    /**
     * Returns dirPath/processName/cacheFileName, so each process gets its own small-store file;
     * for example "/data/cache" in process "main:sub" gives
     * "/data/cache/main:sub/chocolate.cache". The process name comes from the current-process
     * lookup when that switch is on, otherwise from the running-process list by pid. If neither
     * yields a name, the file sits directly in dirPath.
     */
    private String processIndependent(Context context, String dirPath, String cacheFileName) {
        int pid = android.os.Process.myPid();
        String processName = "";
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Without an ActivityManager no name is looked up, and the shared, process-less path is
        // returned.
        if (activityManager != null) {
            try {
                boolean processIndependentOptAndroid = DoraemonSwitch.isFeatureOpen("general", "process_independent_opt_android", true);
                if (processIndependentOptAndroid) {
                    processName = Doraemon.getCurrentProcessName();
                    if (!TextUtils.isEmpty(processName)) {
                        // Logged at error level even though this is the success path.
                        DoraemonLog.outLogError("TAG", "processIndependent Doraemon.getCurrentProcessName() is " + processName);
                        File processDir = new File(dirPath, processName);
                        return new File(processDir, cacheFileName).getAbsolutePath();
                    } else
                        DoraemonLog.outLogError("TAG", "processIndependent Doraemon.getCurrentProcessName() is empty");
                }

                List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
                if (list != null && list.size() > 0) {
                    for (ActivityManager.RunningAppProcessInfo process : list) {
                        if (process.pid == pid) {
                            processName = process.processName;
                            File processDir = new File(dirPath, processName);
                            return new File(processDir, cacheFileName).getAbsolutePath();
                        }
                    }

                }

            } catch (Throwable e) {
                DoraemonLog.outLogError(TAG, CommonUtils.getStackMsg(e));
            }
        }
        return new File(dirPath, cacheFileName).getAbsolutePath();
    }

    /**
     * 从DiskLruCache读取大对象<br/>
     * 索引0为数据，索引1的第一行为完整性标记，第二行为描述信息
     */
    private CacheEntity readFromHuge(String key) {

        DiskLruCache.Snapshot snapshot;
        InputStream in = null;
        CacheEntityImpl respon = null;
        BufferedInputStream originalin = null;

        try {
            snapshot = mHugeCache.get(key);

            if (snapshot == null) return null;

            originalin = new BufferedInputStream(snapshot.getInputStream(0)) {
                @Override
                public synchronized void mark(int readlimit) {
                    // Caps the mark limit at the current buffer size, so reading past it drops the
                    // mark instead of growing the buffer; reset() then takes the reopen path
                    // below.
                    super.mark(buf != null && readlimit > buf.length ? buf.length : readlimit);
                }

                @Override
                public synchronized void reset() throws IOException {
                    // A markpos of -1 means no valid mark, so the normal reset cannot be used.
                    if (-1 != markpos) {
                        super.reset();
                        return;
                    }
                    // 超出标记范围时重新打开数据流，从头读取
                    pos = 0;
                    count = 0;
                    marklimit = 0;
                    markpos = 0;

                    if (in != null) {
                        in.close();
                    }
                    DiskLruCache.Snapshot newSnapshot = mHugeCache.get(key);

                    if (newSnapshot != null) {
                        in = newSnapshot.getInputStream(0);
                    }
                }
            };

            // An empty value 1 means no flag was recorded, so the entity is built as incomplete
            // with no description.
            long fileSupplySize = snapshot.getLength(1);
            in = snapshot.getInputStream(1);

            if (fileSupplySize <= 0) {
                respon = new CacheEntityImpl(originalin, null, snapshot.getLength(0), false);
            } else {
                if (in != null) {
                    long startIndex = 0;
                    BufferedReader bis = new BufferedReader(new InputStreamReader(in));
                    String writeTypeFlag = bis.readLine();

                    if (writeTypeFlag != null) {
                        // Counts the flag bytes plus the newline: "t\n" gives 2.
                        startIndex += writeTypeFlag.getBytes().length + 1;
                    } else {
                        respon = new CacheEntityImpl(originalin, null, snapshot.getLength(0), false);

                        return respon;
                    }
                    // Only one line is read, so any description bytes after a newline are not
                    // returned.
                    String descrip = bis.readLine();
                    // Example: value 1 "t\nabc" has length 5 and startIndex 2, leaving 3, so the
                    // description is "abc" and the entity is complete.
                    long actureSize = (fileSupplySize - startIndex);
                    if (actureSize <= 0
                            || TextUtils.isEmpty(descrip)
                            ) {
                        respon = new CacheEntityImpl(originalin, null, snapshot.getLength(0), TRUE.equals(writeTypeFlag));
                    } else {
                        byte[] dst = descrip.getBytes();
                        respon = new CacheEntityImpl(originalin, dst, snapshot.getLength(0), TRUE.equals(writeTypeFlag));
                    }

                } else {
                    respon = new CacheEntityImpl(originalin, null, snapshot.getLength(0), false);
                }
            }

        } catch (IOException e) {
            CommonUtils.printStackTrace(TAG, e);
            if (originalin != null) {
                try {
                    originalin.close();
                } catch (IOException e1) {
                    CommonUtils.printStackTrace(TAG, e1);
                }
            }
            return null;
        } catch (IllegalArgumentException e) {
            // IllegalArgumentException is swallowed only when the running mode is 4; in every
            // other mode it reaches the caller.
            if (Doraemon.getRunningMode() == 4) {
                CommonUtils.printStackTrace(TAG, e);
                return null;
            } else {
                throw e;
            }
        } catch (IllegalStateException e) {
            // The huge store is wiped and reopened in place. The result is null unless the entity
            // was already built, and null if reopening fails.
            try {
                mHugeCache.delete();
                File dir = mHugeCache.getDirectory();
                mHugeCache = DiskLruCache.open(dir, mHugeCache.appVersion, mHugeCache.valueCount, mHugeCache.getMaxSize());
            } catch (Throwable e1) {
                e1.printStackTrace();
                CommonUtils.printStackTrace(TAG, e1);

                return null;
            }
            return respon;

        } finally {

            if (in != null) {
                try {
                    in.close();
                } catch (Throwable e) {
                    CommonUtils.printStackTrace(TAG, e);
                }
            }
        }

        return respon;
    }

    /**
     * 加入一个大对象
     */
    private boolean wirteHugeLocked(String key, long size, InputStream in, boolean inline, byte[] descrip) {
        if (TextUtils.isEmpty(key)) {
            DoraemonLog.e(TAG, "wirteHuge key is null");
            return false;
        }
        if (mHugeCache != null || init()) {

            // The 16 KiB pooled buffer is returned in the finally on every path.
            byte[] readBuf = ByteArrayPool.getBuf(16 * 1024);
            OutputStream out = null;
            DiskLruCache.Editor editor = null;

            try {
                editor = mHugeCache.edit(key);

                if (in != null) {
                    out = editor.newOutputStream(0, DiskLruCache.MODE_OFFSET, size);

                    int len;
                    while ((len = in.read(readBuf)) != -1) {
                        out.write(readBuf, 0, len);
                    }
                }
            } catch (IOException e) {
                // Returning false does not skip the finally: it still writes value 1 and commits,
                // so clearing inline here makes that record say "f".
                inline = false;
                CommonUtils.printStackTrace(TAG, e);
                return false;
            } finally {
                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e1) {
                        CommonUtils.printStackTrace(TAG, e1);
                    }
                }

                ByteArrayPool.returnBuf(readBuf);

                if (editor != null) {
                    OutputStream descripOut = null;
                    try {
                        descripOut = editor.newOutputStream(1, DiskLruCache.MODE_NEW, 0);
                        String label = inline ? TRUE : FALSE;
                        descripOut.write(label.getBytes());
                        descripOut.write('\n');
                        if (descrip != null && descrip.length > 0) {
                            descripOut.write(descrip, 0, descrip.length);
                        }

                        editor.commit();

                    } catch (Throwable e) {
                        CommonUtils.printStackTrace(TAG, e);
                    } finally {
                        if (descripOut != null) {
                            try {
                                descripOut.close();
                            } catch (Throwable e) {
                                CommonUtils.printStackTrace(TAG, e);
                            }
                        }
                    }
                }
            }
            // Returns true even if writing value 1 or committing failed, since those errors are
            // only logged.
            return true;
        }
        return false;
    }


    /**
     * 写入大对象，读取返回-255时停止，数据标记为不完整
     */
    private boolean wirteHugeLocked(String key, InputStream in, byte[] descrip, boolean isAppend) {
        if (mHugeCache != null || init()) {

            byte[] readBuf = ByteArrayPool.getBuf(32 * 1024);
            OutputStream out = null;
            DiskLruCache.Editor editor = null;
            int len = 0;

            try {
                editor = mHugeCache.edit(key);

                if (editor != null) {
                    out = editor.newOutputStream(0, isAppend ? DiskLruCache.MODE_APPEND : DiskLruCache.MODE_NEW, 0);
                    len = in.read(readBuf);
                    while (len != -1 && len != -255) {
                        out.write(readBuf, 0, len);
                        len = in.read(readBuf);
                    }
                    // The result is fixed here, but the finally still runs and writes the flag and
                    // commits before the method returns.
                    return len == -1;
                }

            } catch (IOException e) {
                CommonUtils.printStackTrace(TAG, e);
                return false;
            } finally {

                if (out != null) {
                    try {
                        out.flush();
                        out.close();
                    } catch (IOException e1) {
                        CommonUtils.printStackTrace(TAG, e1);
                    }
                }

                ByteArrayPool.returnBuf(readBuf);

                if (editor != null) {
                    OutputStream descripOut = null;
                    try {
                        descripOut = editor.newOutputStream(1, DiskLruCache.MODE_NEW, 0);
                        // After an IOException mid-copy, len still holds the last byte count, so
                        // the partial data is flagged "f".
                        String label = (len == -1) ? TRUE : FALSE;
                        descripOut.write(label.getBytes());
                        descripOut.write('\n');
                        if (descrip != null && descrip.length > 0) {
                            descripOut.write(descrip, 0, descrip.length);
                        }

                        editor.commit();

                    } catch (IOException e) {   //对于descrip的写入就不回滚了
                        CommonUtils.printStackTrace(TAG, e);
                    } finally {
                        if (descripOut != null) {
                            try {
                                descripOut.close();
                            } catch (IOException e1) {
                                CommonUtils.printStackTrace(TAG, e1);
                            }
                        }
                    }
                }
            }
        }
        return false;
    }
}
