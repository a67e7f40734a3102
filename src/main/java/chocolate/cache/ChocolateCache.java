/*
 * Stores string-keyed byte values in one preallocated file treated as a ring of 128-byte blocks,
 * with an in-memory index from key hash and slot to the block where each entry starts. Block 0
 * holds the file header. An 11-block index segment is reserved at startBlock and entries are
 * appended after it at endBlock. Once 63 index records fill indexBuffer, compact writes the
 * segment and reserves the next one right after the data, so segments form a chain linked both
 * ways. When the write head reaches blockCount, compact purges expired items, bumps the generation
 * and restarts at block 1. open rebuilds the index by walking that chain, and put, putSlice and
 * remove change file and index under the write lock while a directory watcher closes the handles
 * if the file is deleted.
 */
package chocolate.cache;

import android.os.FileObserver;
import android.os.Process;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class ChocolateCache {
    private static final String TAG = "ChocolateCache";

    /**
     * Registry of open caches keyed by the file name passed to getInstance; close removes the
     * entry, while the delete watcher looks up the absolute path of the deleted file here.
     */
    public static AbstractMap instances = new HashMap<String, ChocolateCache>();

    /**
     * When true, open takes an exclusive FileChannel lock and fails if it cannot get one; the
     * constructor sets it false.
     */
    public final boolean useLock;
    /**
     * Guards the file channel, fileInfo, indexBuffer and indexMap; put, putSlice, remove, close
     * and the delete watcher all take the write lock.
     */
    public final ReentrantReadWriteLock rwLock;
    public FileLock fileLock;
    public FileChannel fileChannel;
    public RandomAccessFile randomAccessFile;
    public String filePath;
    public File file;
    /**
     * Holds the live layout: current generation, startBlock of the reserved index segment,
     * endBlock as the next free data block, lastStartBlock of the previously flushed segment, and
     * blockCount.
     */
    public FileInfo fileInfo;
    /**
     * Set once by close; open, put, putSlice and remove refuse to work afterwards.
     */
    public boolean closed = false;
    /**
     * Maps a key's hashCode to a map from slot to the newest CacheItem; put and putSlice always
     * use slot 0.
     */
    public SparseArray<SparseArray<CacheItem>> indexMap;
    /**
     * Sum of value plus extra lengths over items added with a nonzero length, with accessCount as
     * their count; isWorthKeeping divides the two for the average item size.
     */
    public long totalSize;
    public long accessCount;
    /**
     * Set to blockCount / 4 at the end of open; isWorthKeeping rejects items farther than this
     * many blocks from the write head.
     */
    public int maxItems;
    /**
     * Pending index segment: a 22-byte header, then up to 63 records of 22 bytes, 1408 bytes or
     * exactly 11 blocks; position 22 means an empty segment. open also uses it as scratch space
     * for reads.
     */
    public final ByteBuffer indexBuffer = ByteBuffer.allocate(1408);
    /**
     * Scratch space for one 25-byte entry header, shared by put, putSlice and the recovery scan in
     * open.
     */
    public final ByteBuffer entryHeaderBuffer = ByteBuffer.allocate(25);
    /**
     * Pool of 1024-byte buffers used to stage keys and the rewritten file header.
     */
    public final BufferPool bufferPool = new BufferPool();

    public ChocolateCache() {
        this.rwLock = new ReentrantReadWriteLock();
        this.useLock = false;
    }

    /**
     * Returns the registered cache for fileName, or creates and opens one. Returns null for an
     * empty name, a size under 1048576 bytes, or a failed open. The size only sets the block count
     * of a new instance; an instance already registered is returned as is, whatever size is
     * passed.
     */
    public static ChocolateCache getInstance(String fileName, int totalSize) {
        if (TextUtils.isEmpty(fileName)) {
            Log.e(TAG, "fileName is null");
            return null;
        }
        if (totalSize < 1048576) {
            Log.e(TAG, "size must larger than" + 1048576);
            return null;
        }

        synchronized (ChocolateCache.class) {
            ChocolateCache cache = (ChocolateCache) instances.get(fileName);
            if (cache != null) {
                return cache;
            }
            cache = new ChocolateCache();
            if (cache.open(totalSize, fileName)) {
                instances.put(fileName, cache);
                return cache;
            }
            return null;
        }
    }

    /**
     * Unregisters the cache and flushes any pending index records while holding the write lock,
     * then releases the file lock and closes the file, dropping the in-memory index and pooled
     * buffers. Because closed stays true and open refuses a closed instance, a later getInstance
     * for the same name builds a new object.
     */
    public final void close() {
        synchronized (ChocolateCache.class) {
            instances.remove(this.filePath);
            try {
                this.rwLock.writeLock().lock();
                this.closed = true;

                // Writes the pending segment only if it holds at least one record; it also wraps
                // the ring when endBlock has reached blockCount.
                compact(false);
                try {
                    if (this.fileLock != null) {
                        this.fileLock.release();
                    }
                    if (this.randomAccessFile != null) {
                        this.randomAccessFile.close();
                    }
                    if (this.fileChannel != null) {
                        this.fileChannel.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "close file failed : on close cosscache :" + e.getMessage());
                }
                this.indexMap.clear();
                this.bufferPool.clear();
            } finally {
                this.rwLock.writeLock().unlock();
            }
            return;
        }
    }

    /**
     * Inserts an item into the two-level index. A zero keyHash is rejected, so a key whose
     * hashCode is 0 is never indexed. A block at or beyond blockCount is rejected too, and so is a
     * record whose generation differs from the given segment header's, which drops stale records.
     * replace=false keeps an item already in the slot, so records read from the index win over
     * entries found by the raw scan.
     */
    public final void addToIndex(CacheItem item, boolean replace, IndexHeader indexheader) {
        if (item == null || item.keyHash == 0) {
            Log.e(TAG, "err hashcode 0: on load file");
            return;
        }
        if (item.block >= this.fileInfo.blockCount || indexheader != null && item.generation != indexheader.generation) {
            Log.e(TAG, "err object: on load file");
            return;
        }
        // Removal tombstones carry totalLength 0 and do not count toward the average item size.
        if (item.totalLength != 0) {
            this.totalSize += item.totalLength;
            this.accessCount++;
        }
        SparseArray sparsearray = (SparseArray) this.indexMap.get(item.keyHash);
        if (sparsearray == null) {
            sparsearray = new SparseArray();
            this.indexMap.put(item.keyHash, sparsearray);
        }
        if (sparsearray.get(item.slot) == null || replace) {
            sparsearray.put(item.slot, item);
        }
    }

    /**
     * Decides whether an item's data may already be overwritten. Nulls and tombstones are expired,
     * and current-generation items below endBlock are live. A previous-generation item is expired
     * once the write head has passed it, except inside the 11 blocks from startBlock; older
     * generations are always expired. Example with generation 5, startBlock 100 and endBlock 150:
     * gen 5 block 130 is live, gen 4 block 200 is live, gen 4 block 120 is expired, gen 4 block
     * 105 is live, and gen 3 is expired at any block.
     */
    public final boolean isExpired(CacheItem cacheitem) {
        if (cacheitem == null) {
            return true;
        }
        if (cacheitem.totalLength == 0) {
            return true;
        }
        if (cacheitem.generation == this.fileInfo.generation && cacheitem.block < this.fileInfo.endBlock) {
            return false;
        }
        if ((byte) (cacheitem.generation + 1) == this.fileInfo.generation) {
            return cacheitem.block < this.fileInfo.endBlock && (cacheitem.block < this.fileInfo.startBlock || cacheitem.block >= this.fileInfo.startBlock + 11);
        } else {
            return true;
        }
    }

    /**
     * Appends one 22-byte index record for the item to indexBuffer and indexes the item with
     * replace=true. When the record leaves no room for another, compact flushes the segment. If
     * that write fails, the position is wound back so the record is dropped, the item is not
     * indexed, and false is returned.
     */
    public final boolean writeItem(CacheItem cacheitem) {
        int position = this.indexBuffer.position();
        ByteBuffer buffer = this.indexBuffer;

        if (cacheitem != null && buffer != null) {
            buffer.putInt(cacheitem.block);
            buffer.put(cacheitem.generation);
            // The hits byte is not persisted: a zero is written in its place, and readIndexHeader
            // reads it back as hits.
            buffer.put((byte) 0);
            buffer.putInt(cacheitem.keyHash);
            buffer.putInt(cacheitem.totalLength);
            buffer.putInt(cacheitem.slot);
            buffer.putInt(cacheitem.pad);
        }

        // Example: with 62 records the position is 22 + 62*22 = 1386, and 1386 + 22 = 1408 still
        // fits; the 63rd record brings it to 1408 and triggers the flush.
        if (this.indexBuffer.position() + 22 > this.indexBuffer.capacity()) {
            if (!compact(false)) {
                this.indexBuffer.position(position);
                return false;
            }
        }

        addToIndex(cacheitem, true, null);
        return true;
    }

    /**
     * Called under the write lock before every change. If the file vanished, the old handles are
     * closed and open recreates the file with the same block count, rebuilding the index from
     * scratch; if that fails the cache is closed, and close can take the reentrant write lock
     * again. If the file still exists but the delete watcher closed the channel, only the handles
     * are reopened and the in-memory state is kept.
     */
    public final void recoverIfDeleted() {
        if (!this.file.exists()) {
            Log.w(TAG, "CossCache: " + this.filePath + " has been delete & recovering");
            try {
                if (this.fileLock != null) {
                    this.fileLock.release();
                }
                if (this.randomAccessFile != null) {
                    this.randomAccessFile.close();
                }
                if (this.fileChannel != null) {
                    this.fileChannel.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close file failed : on delete event: " + e.getMessage());
            }
            String path = this.filePath;
            // blockCount * 128 gives back a byte size that open rounds to the same block count.
            if (!open(this.fileInfo.blockCount * 128, path)) {
                Log.w(TAG, "reinit failed : on delete event");
                close();
                return;
            }
        } else if (!this.fileChannel.isOpen()) {
            try {
                this.randomAccessFile = new RandomAccessFile(this.file.getAbsolutePath(), "rw");
                this.fileChannel = this.randomAccessFile.getChannel();
                return;
            } catch (Exception e) {
                Log.e(TAG, "reopen file failed: " + e.getMessage());
            }
            return;
        }
    }

    /**
     * Works in two steps. First, if indexBuffer holds at least one record (position 44 or more),
     * it fills the 22-byte header, writes the segment at startBlock and reserves the next 11-block
     * segment at the old endBlock. Second, if endBlock has reached blockCount or force is set, it
     * drops expired items, restarts the ring at block 1 with the next generation, and rewrites the
     * file header and the first index header. Returns false only if the segment write fails; a
     * failed header write is only logged.
     */
    public final boolean compact(boolean force) {
        int position = this.indexBuffer.position();
        if (position >= 44) {
            this.indexBuffer.position(0);

            int endBlock = this.fileInfo.endBlock;
            // Record count from how far the buffer is filled, e.g. position 88 gives 88/22 - 1 = 3
            // records.
            byte itemCount = (byte) (position / 22 - 1);
            byte generation = this.fileInfo.generation;
            int lastStartBlock = this.fileInfo.lastStartBlock;
            ByteBuffer buffer = this.indexBuffer;

            // header of the index block that is being flushed
            if (buffer != null) {
                buffer.putInt(428216579);
                buffer.put(generation);
                buffer.put(itemCount);
                // blockStart links back to the previously flushed segment and blockEnd forward to
                // where the next one will go; open follows both links.
                buffer.putInt(lastStartBlock);
                buffer.putInt(endBlock);
                buffer.putLong(0L);
            }

            try {
                // Only the filled part is written, but the data that follows still starts 11
                // blocks after startBlock.
                this.fileChannel.write(ByteBuffer.wrap(this.indexBuffer.array(), 0, position), this.fileInfo.startBlock * 128);
                this.fileInfo.lastStartBlock = this.fileInfo.startBlock;
                // The next segment goes right after this segment's data, and position 22 leaves
                // room for its header.
                this.fileInfo.startBlock = this.fileInfo.endBlock;
                this.fileInfo.endBlock = this.fileInfo.startBlock + 11;
                this.indexBuffer.position(22);
            } catch (IOException e) {
                Log.e(TAG, "write file info failed: " + e.getMessage());
                this.indexBuffer.position(position);
                return false;
            }
        }

        // Wraps when the write head has reached the end of the file or the caller needs space now.
        if ((this.fileInfo.endBlock >= this.fileInfo.blockCount || force)) {
            int keyCount = this.indexMap.size();
            ArrayList<Integer> emptyKeys = new ArrayList<>(1024);
            ArrayList<Integer> expiredSlots = new ArrayList<>(5);
            // Walks both SparseArrays from the back and collects what to remove, deleting only
            // after each scan so that no entry still to be visited is shifted.
            for (int n = 1; n <= keyCount; n++) {
                SparseArray sparsearray = (SparseArray) this.indexMap.valueAt(keyCount - n);
                int cachedkey = this.indexMap.keyAt(keyCount - n);

                int slotCount = sparsearray.size();
                for (int m = 1; m <= slotCount; m++) {
                    CacheItem cacheitem = (CacheItem) sparsearray.valueAt(slotCount - m);
                    if (isExpired(cacheitem)) {
                        expiredSlots.add(Integer.valueOf(cacheitem.slot));
                    }
                }

                Iterator<Integer> iterator = expiredSlots.iterator();
                while (iterator.hasNext()) {
                    int slot = iterator.next();
                    sparsearray.remove(slot);
                }

                expiredSlots.clear();
                // Keys left without any slot are removed from indexMap after the outer loop.
                if (sparsearray.size() == 0) {
                    emptyKeys.add(cachedkey);
                }
            }

            Integer emptyKey;
            for (Iterator<Integer> emptyKeyIterator = emptyKeys.iterator(); emptyKeyIterator.hasNext(); this.indexMap.remove(emptyKey)) {
                emptyKey = emptyKeyIterator.next();
            }

            ByteBuffer headerBuffer = bufferPool.obtain();

            // Expiry above was judged against the finished generation's positions; only now does
            // the ring restart, turning surviving current items into previous-generation items.
            this.fileInfo.startBlock = 1;
            this.fileInfo.endBlock = 12;
            this.fileInfo.generation++;

            if (headerBuffer != null) {
                // Writes the 13-byte file header: magic, blockCount, generation, blockSize, the
                // layout FileInfo.readFileInfo reads.
                headerBuffer.putInt(this.fileInfo.magic);
                headerBuffer.putInt(this.fileInfo.blockCount);
                headerBuffer.put(this.fileInfo.generation);
                headerBuffer.putInt(this.fileInfo.blockSize);
            }

            // The first index header goes at byte 128, which is block 1, in the same write.
            headerBuffer.position(128);

            FileInfo fileInfo = this.fileInfo;
            byte generation = fileInfo.generation;
            int lastStartBlock = fileInfo.lastStartBlock;

            headerBuffer.putInt(428216579);
            headerBuffer.put(generation);
            headerBuffer.put((byte) 0);
            // Writes an empty first segment whose back link is the last segment flushed in the
            // finished generation, so open can scan back from it to recover that generation; the
            // forward link 1 stops open's forward walk at block 1.
            headerBuffer.putInt(lastStartBlock);
            headerBuffer.putInt(1);
            headerBuffer.putLong(0L);

            try {
                // Writes 150 bytes at offset 0: the header block plus the 22-byte index header.
                this.fileChannel.write(ByteBuffer.wrap(headerBuffer.array(), 0, headerBuffer.position()), 0L);
            } catch (IOException e) {
                Log.e(TAG, "write file info failed: " + e.getMessage());
            }

            bufferPool.recycle(headerBuffer);
        }

        return true;
    }

    /**
     * Estimates whether an item will last long enough to be worth keeping. distance counts the
     * blocks the write head must still cover before it reaches the item: for the current
     * generation, the rest of the ring plus the item's block; for an older one, the gap ahead of
     * endBlock. Items farther than maxItems fail. Otherwise the distance in bytes must stay below
     * the average item size times 50 per three hits, with that factor capped at 500.
     */
    public final boolean isWorthKeeping(CacheItem cacheitem) {
        int distance;
        if (cacheitem.generation == this.fileInfo.generation) {
            distance = cacheitem.block + (this.fileInfo.blockCount - this.fileInfo.endBlock);
        } else {
            distance = cacheitem.block - this.fileInfo.endBlock;
        }
        if (distance > this.maxItems) {
            return false;
        }
        float weight = 50 * (cacheitem.hits / 3 <= 10 ? cacheitem.hits / 3 : 10);
        // Example: an older-generation item at block 5200 with endBlock 5000 has distance 200.
        // With 9 hits the weight is 150, and with totalSize 1,000,000 over 100 items the bound is
        // 10000 * 150 = 1,500,000, above 200 * 128 = 25600, so the item is kept.
        return distance * 128 < (int) ((float) this.totalSize / this.accessCount * weight);
    }

    /**
     * Opens or creates the backing file and rebuilds the index. Returns false only if the cache is
     * closed or the file cannot be created, opened or locked. A file that is too short or fails a
     * header check is truncated and given a fresh header. Otherwise the chain of index segments is
     * walked, and entries written after the last flushed segment are recovered by scanning raw
     * blocks.
     */
    public final boolean open(int size, String fileName) {
        if (this.closed) {
            return false;
        }
        long startTime = System.nanoTime();
        this.filePath = fileName;
        this.file = new File(fileName);

        File parentFile = new File(file.getParent());
        parentFile.mkdirs();

        this.fileInfo = new FileInfo();
        this.fileInfo.startBlock = 1;
        this.fileInfo.lastStartBlock = 0;
        this.fileInfo.endBlock = 12;
        this.fileInfo.generation = 0;
        this.fileInfo.blockSize = 1 << 7;

        // round up to whole 128-byte blocks, at most 1 GiB
        int bytes = size + 127;
        // Example: 1048576 + 127 masked to a multiple of 128 gives 1048576, or 8192 blocks; a sum
        // that overflows int turns negative and is clamped to the maximum.
        bytes &= 0xffffff80;
        if (bytes < 0 || bytes > 0x40000000) {
            bytes = 0x40000000;
        }

        int blockCount = bytes / this.fileInfo.blockSize;
        this.fileInfo.blockCount = blockCount;

        boolean exists = file.exists();
        if (!exists) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                Log.e(TAG, "create file failed: " + e.getMessage());
                return false;
            }
        }

        try {
            randomAccessFile = new RandomAccessFile(file.getAbsolutePath(), "rw");
            fileChannel = randomAccessFile.getChannel();
        } catch (Exception e) {
            Log.e(TAG, "open file failed: " + e.getMessage());
            return false;
        }

        if (useLock) {
            if (fileChannel != null) {
                try {
                    fileLock = fileChannel.tryLock();
                } catch (IOException e) {
                    Log.e(TAG, "lock file failed: " + e.getMessage());
                }
            }

            if (fileLock == null) {
                try {
                    if (randomAccessFile != null) {
                        randomAccessFile.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "close file failed: on lock failed " + e.getMessage());
                }
                try {
                    if (fileChannel != null) {
                        fileChannel.close();
                    }
                } catch (IOException e) {
                    Log.e(TAG, "close file failed: on lock failed " + e.getMessage());
                }
                return false;
            }
        }

        // Reacts to deletions in the parent directory; every call to open starts a new watcher.
        new FileWatcher(file.getParent(), file.getName()).startWatching();
        Log.d(TAG, "lock success process is " + Process.myPid());
        indexMap = new SparseArray<SparseArray<CacheItem>>(1024);

        Vector<CacheItem> vector = null;
        // stays true when the file has to be cleared and given a fresh header
        boolean reset = true;

        load:
        {
            try {
                // 1536 bytes is the header block plus one 11-block segment; a file no larger
                // cannot hold data, so it is emptied and reset.
                if (fileChannel.size() <= 1536L) {
                    fileChannel.truncate(0L);
                    break load;
                }
            } catch (IOException e) {
                Log.e(TAG, "clean file failed: on load file " + e.getMessage());
            }

            try {
                // The file header is read into the last 128 bytes of indexBuffer, used here only
                // as scratch space.
                this.indexBuffer.position(indexBuffer.capacity() - 128);
                if (fileChannel.read(indexBuffer, 0L) < 128L) {
                    Log.w(TAG, "load file failed: on read info");
                    break load;
                }
                indexBuffer.position(indexBuffer.capacity() - 128);
                FileInfo storedInfo = FileInfo.readFileInfo(indexBuffer);

                if (storedInfo.magic != 427951654) {
                    Log.w(TAG, "load file failed: not a cosscache file");
                    break load;
                }

                if (storedInfo.blockSize != 128) {
                    Log.w(TAG, "load file failed: err file info");
                    break load;
                }

                // A stored size larger than the requested one is cut down; the file itself is
                // truncated after loading.
                if (storedInfo.blockCount > this.fileInfo.blockCount) {
                    Log.d(TAG, "file to be set smaller");
                    storedInfo.blockCount = this.fileInfo.blockCount;
                }

                // readFileInfo leaves startBlock and endBlock at 0, so the copy carries those
                // zeros until the walk below sets them.
                FileInfo.copy(storedInfo, this.fileInfo);

                this.indexBuffer.position(0);
                // Block 1 always holds the first segment of the current generation.
                if (fileChannel.read(indexBuffer, 128L) < indexBuffer.capacity()) {
                    Log.w(TAG, "load file failed: on read first index");
                    break load;
                }

                this.indexBuffer.position(0);
                // Parsing also adds the segment's records to indexMap.
                IndexHeader indexheader = readIndexHeader(indexBuffer);
                if (indexheader == null) {
                    Log.w(TAG, "load file failed: on parse first index");
                    break load;
                }

                int indexBlock;
                // Sets the back link the next segment must carry: 1 when the segment at block 1
                // has records and does not point to block 11, otherwise 0.
                if (indexheader.itemCount != 0 && indexheader.blockEnd != 11) {
                    indexBlock = 1;
                } else {
                    indexBlock = 0;
                }

                // The first header's blockStart points back to the last segment of the previous
                // generation; a value of 12 or more means there is one to scan back from.
                int dataEnd = indexheader.blockStart;
                boolean scanBack = dataEnd >= 12;

                // follow the chain of index blocks to the newest one
                while (true) {
                    // Each pass moves to the segment named by the current header's blockEnd and
                    // reserves it as startBlock, with endBlock clamped to blockCount.
                    this.fileInfo.lastStartBlock = indexBlock;
                    indexBlock = indexheader.blockEnd;
                    this.fileInfo.startBlock = indexBlock < 1 ? 1 : indexBlock;
                    int end = indexBlock + 11;
                    if (end > storedInfo.blockCount) {
                        end = storedInfo.blockCount;
                    }
                    this.fileInfo.endBlock = end;
                    if (indexBlock > 1) {
                        if (indexBlock >= storedInfo.blockCount) {
                            break;
                        }
                        indexBuffer.position(0);
                        if (fileChannel.read(indexBuffer, indexBlock * 128) >= indexBuffer.capacity()) {
                            indexBuffer.position(0);
                            indexheader = readIndexHeader(indexBuffer);
                            // Continues only when the segment parses, its blockEnd moves forward
                            // and its back link names the segment just left; otherwise the walk
                            // stops, with startBlock at the first segment not yet flushed.
                            if (indexheader != null && indexBlock < indexheader.blockEnd
                                    && indexheader.blockStart == this.fileInfo.lastStartBlock && indexBlock > 1) {
                                continue;
                            }
                        }
                    }
                    // Follows back links through the previous generation's segments, indexing
                    // them, while they lie at or beyond the new startBlock. dataEnd ends as the
                    // lowest segment reached, or blockCount if none, which marks where indexed
                    // data begins and the raw scan must stop.
                    if (scanBack) {
                        int lastBlock = this.fileInfo.blockCount;
                        while (dataEnd > 1 && dataEnd < storedInfo.blockCount && dataEnd >= this.fileInfo.startBlock) {
                            indexBuffer.position(0);
                            if (fileChannel.read(indexBuffer, dataEnd * 128) < (long) indexBuffer.capacity()) {
                                break;
                            }

                            indexBuffer.position(0);
                            IndexHeader previous = readIndexHeader(indexBuffer);
                            if (previous == null) {
                                break;
                            }
                            lastBlock = dataEnd;
                            dataEnd = previous.blockStart;
                        }
                        dataEnd = lastBlock;
                    }
                    break;
                }

                // Without a back link, the scan runs to the end of the file, rounded up to whole
                // blocks.
                if (dataEnd == 0) {
                    dataEnd = (int) ((fileChannel.size() + 127L) / 128L);
                }

                // Nothing lies between the reserved segment and dataEnd, so there is nothing to
                // recover.
                if (dataEnd <= this.fileInfo.startBlock) {
                    reset = false;
                    break load;
                }

                Log.d(TAG, "recover data index: start: " + this.fileInfo.startBlock + " end: " + dataEnd);
                // The raw scan covers entries written after the last flushed segment, whose
                // records existed only in memory.
                ByteBuffer keyData = bufferPool.obtain();
                Vector<CacheItem> recovered = new Vector<CacheItem>(63);
                int block = this.fileInfo.startBlock;
                while (block < dataEnd) {
                    EntryHeader header = null;
                    entryHeaderBuffer.position(0);
                    // Reads a 25-byte entry header at each block start; blocks without the entry
                    // magic or with an empty key are stepped over one at a time.
                    fileChannel.read(entryHeaderBuffer, block * 128);
                    entryHeaderBuffer.position(0);
                    ByteBuffer bytebuffer = entryHeaderBuffer;
                    if (bytebuffer != null && bytebuffer.getInt() == 538052376) {
                        // Java evaluates the arguments left to right, which matches the field
                        // order EntryHeader.writeTo uses.
                        header = new EntryHeader(bytebuffer.get(), bytebuffer.getInt(), bytebuffer.getShort(), null, bytebuffer.getInt());
                        header.keyLength = bytebuffer.getShort();
                        header.hits = bytebuffer.get();
                        header.reserved = bytebuffer.get();
                        header.reserved2 = bytebuffer.getShort();
                        header.checksum = bytebuffer.getInt();
                    }

                    if (header == null || header.keyLength == 0 || header.magic != 538052376) {
                        block += 1;
                    } else {
                        ByteBuffer keyBuffer = ByteBuffer.wrap(keyData.array(), 0, header.keyLength);
                        int keyOffset = (block * 128) + 25;
                        // The key is read right after the 25-byte header; it is needed for its
                        // hashCode, since the index holds only hashes.
                        if (fileChannel.read(keyBuffer, keyOffset) == header.keyLength) {
                            keyBuffer.position(0);
                            header.key = new String(keyBuffer.array(), 0, header.keyLength);
                            CacheItem cacheitem = EntryHeader.toItem(header, block);
                            // Current-generation entries are queued to be written into a fresh
                            // index segment; older ones are indexed with replace=false, so index
                            // records read earlier take precedence.
                            if (header.generation == this.fileInfo.generation) {
                                recovered.add(cacheitem);
                            } else {
                                addToIndex(cacheitem, false, null);
                            }
                        }
                        // Skips the whole entry. Example: key 10, value 1000 and no extra give (10
                        // + 25 + 1000 + 127) / 128 = 9 blocks.
                        block += (header.keyLength + 25 + header.valueLength + header.extraLength + 127) / 128;
                        if (header.generation == this.fileInfo.generation) {
                            // Only current-generation entries advance the write head, so new data
                            // goes after the last recovered entry.
                            this.fileInfo.endBlock = block;
                        }
                    }
                }

                bufferPool.recycle(keyData);
                vector = recovered;
                reset = false;
            } catch (IOException e) {
                // Either exception leaves reset true, so the file is emptied and given a fresh
                // header below.
                Log.e(TAG, "load file failed: " + e.getMessage());
            } catch (ArrayIndexOutOfBoundsException e) {
                Log.e(TAG, "load file failed: " + e.getMessage());
            }
        }

        // Writes the 13-byte file header and, at block 1, an empty index header with generation 0,
        // back link 0 and forward link 1.
        if (reset) {
            this.fileInfo.startBlock = 1;
            this.fileInfo.lastStartBlock = 0;
            this.fileInfo.endBlock = 12;
            try {
                fileChannel.truncate(0L);
            } catch (IOException e) {
                Log.e(TAG, "clean file failed: on load file " + e.getMessage());
            }

            try {
                if (fileChannel.size() == 0L) {
                    indexBuffer.position(0);
                    ByteBuffer infoBuffer = indexBuffer;
                    if (this.fileInfo != null && infoBuffer != null) {
                        infoBuffer.putInt(this.fileInfo.magic);
                        infoBuffer.putInt(this.fileInfo.blockCount);
                        infoBuffer.put(this.fileInfo.generation);
                        infoBuffer.putInt(this.fileInfo.blockSize);
                    }

                    indexBuffer.position(128);
                    ByteBuffer firstIndex = indexBuffer;
                    if (firstIndex != null) {
                        firstIndex.putInt(428216579);
                        firstIndex.put((byte) 0);
                        firstIndex.put((byte) 0);
                        firstIndex.putInt(0);
                        firstIndex.putInt(1);
                        firstIndex.putLong(0L);
                    }
                    // After truncate(0) the channel position is 0, so this relative write lands at
                    // the start of the file.
                    fileChannel.write(ByteBuffer.wrap(indexBuffer.array(), 0, indexBuffer.position()));
                }
            } catch (IOException e) {
                Log.e(TAG, "write coss header failed: " + e.getMessage());
            }
        }

        // The pending segment starts empty; recovered current-generation items are rewritten into
        // it and may trigger flushes.
        indexBuffer.position(22);
        if (vector != null) {
            for (CacheItem cacheitem : vector) {
                writeItem(cacheitem);
            }
        }

        try {
            // Drops any tail beyond a reduced blockCount.
            if (fileChannel.size() > fileInfo.blockCount * 128) {
                Log.d(TAG, "file to be set smaller:to truncate file");
                fileChannel.truncate(fileInfo.blockCount * 128);
            }
        } catch (IOException e) {
            Log.e(TAG, "file to be set smaller:to truncate file failed: " + e.getMessage());
        }

        // A larger requested size raises blockCount only now, after loading, so the recovery scan
        // stayed within the old size.
        if (blockCount > this.fileInfo.blockCount) {
            Log.d(TAG, "file to be set larger");
            this.fileInfo.blockCount = blockCount;
        }

        this.maxItems = this.fileInfo.blockCount / 4;

        long endTime = System.nanoTime();
        Log.i(TAG, "chocloate cache item num : " + this.indexMap.size() + "init time cost: " + ((endTime - startTime) / 1000000));

        return true;
    }

    /**
     * Parses a 22-byte segment header and its records from the buffer's position and adds each
     * record to indexMap with replace=true, so later segments override earlier ones for the same
     * key and slot. Returns null on a wrong magic or on a count above 63, since 22 * (itemCount +
     * 1) must fit in 1408 bytes: 63 gives 1408, 64 gives 1430. Records of a generation other than
     * the header's are skipped by addToIndex.
     */
    public final IndexHeader readIndexHeader(ByteBuffer indexbyte) {
        IndexHeader indexHeader = new IndexHeader();

        int magic = indexbyte.getInt();
        if (magic != 428216579) {
            indexHeader = null;
        } else {
            indexHeader.generation = indexbyte.get();
            indexHeader.itemCount = indexbyte.get();
            indexHeader.blockStart = indexbyte.getInt();
            indexHeader.blockEnd = indexbyte.getInt();
            // Skips the 8 reserved bytes, which are always written as zero.
            indexbyte.getLong();
        }

        if (indexHeader == null || 22 * (indexHeader.itemCount + 1) > 1408) {
            return null;
        }

        for (int n = 0; n < indexHeader.itemCount; n++) {
            CacheItem cacheitem = new CacheItem();

            cacheitem.block = indexbyte.getInt();
            cacheitem.generation = indexbyte.get();
            cacheitem.hits = indexbyte.get();
            cacheitem.keyHash = indexbyte.getInt();
            cacheitem.totalLength = indexbyte.getInt();
            cacheitem.slot = indexbyte.getInt();
            cacheitem.pad = indexbyte.getInt();

            addToIndex(cacheitem, true, indexHeader);
        }

        return indexHeader;
    }

    /**
     * Appends one entry under slot 0 and indexes it. Rejects an empty key or value, a key over
     * 1024 bytes (the size of the pooled buffer it is staged in), value plus extra over 5242880
     * bytes and extra over 32767 bytes (its length is stored as a short). If the entry does not
     * fit before blockCount, or free disk space is below its size, compact(true) wraps the ring
     * first, and the put fails if the entry still does not fit before blockCount. endBlock is
     * advanced before writeItem and wound back if indexing fails.
     */
    public final boolean put(String key, byte data[], byte extraData[]) {

        byte keys[] = null;

        if (TextUtils.isEmpty(key)) {
            return false;
        }

        if (data == null || data.length == 0) {
            return false;
        }

        int vlen = data.length;
        short elen = extraData == null ? 0 : (short) extraData.length;
        EntryHeader entryheader = new EntryHeader((byte) 0, vlen, elen, key, 0);

        if (entryheader.keyLength > 1024 || vlen + elen > 0x500000 || vlen == 0
                || (extraData != null && extraData.length > Short.MAX_VALUE)) {
            Log.w(TAG, "key need less than 1024byte; value need less than 5242880 byte;");
            Log.w(TAG, "key is " + key + "value length is " + data.length);
            return false;
        }

        try {
            rwLock.writeLock().lock();

            if (closed) {
                return false;
            }
            recoverIfDeleted();
            System.nanoTime();
            // Counts whole blocks for header, key, value and extra; e.g. 25 + 10 + 1000 bytes take
            // 9 blocks.
            int useBlocks = (entryheader.keyLength + 25 + entryheader.valueLength + elen + 127) / 128;
            if (!file.exists()) {
                return false;
            }
            StatFs statfs = new StatFs(file.getAbsolutePath());

            boolean needContinue;
            // Low disk space also forces a wrap, so the entry reuses space already in the file
            // instead of growing it.
            if (fileInfo.endBlock + useBlocks > fileInfo.blockCount ||
                    statfs.getAvailableBytes() < (long) (useBlocks * 128)) {
                needContinue = compact(true) && fileInfo.endBlock + useBlocks <= fileInfo.blockCount;
            } else {
                needContinue = true;
            }

            if (needContinue) {
                entryheader.generation = fileInfo.generation;
                // The item records the current endBlock before it is advanced.
                CacheItem cacheitem = EntryHeader.toItem(entryheader, fileInfo.endBlock);
                ByteBuffer keyData = bufferPool.obtain();
                try {

                    entryHeaderBuffer.position(0);
                    // Fills the shared 25-byte header buffer; resetting the position lets the
                    // gathering write send all of it.
                    EntryHeader.writeTo(entryHeaderBuffer, entryheader);
                    entryHeaderBuffer.position(0);
                    ByteBuffer keyBuffer = ByteBuffer.wrap(keyData.array(), 0, entryheader.keyLength);
                    if (keyBuffer != null) {
                        keys = entryheader.key.getBytes();
                        keyBuffer.put(keys);
                    }
                    keyBuffer.position(0);

                    ByteBuffer ds[];
                    if (extraData != null) {
                        ds = (new ByteBuffer[]{
                                entryHeaderBuffer, keyBuffer, ByteBuffer.wrap(data), ByteBuffer.wrap(extraData)
                        });
                    } else {
                        ds = (new ByteBuffer[]{
                                entryHeaderBuffer, keyBuffer, ByteBuffer.wrap(data)
                        });
                    }
                    fileChannel.position(fileInfo.endBlock * 128);
                    fileChannel.write(ds);
                    fileInfo.endBlock += useBlocks;

                    if (writeItem(cacheitem)) {
                        return true;
                    } else {
                        fileInfo.endBlock -= useBlocks;
                        return false;
                    }
                } catch (Exception exception) {
                    // A failed write falls through to return false before endBlock is advanced.
                    Log.e(TAG, (new StringBuilder()).append("write data failed: ").append(exception.getMessage()).toString());
                } finally {
                    bufferPool.recycle(keyData);
                }
            }

        } finally {
            rwLock.writeLock().unlock();
        }

        return false;
    }

    /**
     * Works like put but stores only the first vlen bytes of data, so a caller can pass a larger
     * reusable array; vlen must be positive.
     */
    public final boolean putSlice(String key, byte data[], int vlen, byte extraData[]) {
        if ((TextUtils.isEmpty(key)) || data == null || vlen <= 0) {
            return false;
        }

        short elen = extraData == null ? 0 : (short) extraData.length;
        EntryHeader entryheader = new EntryHeader((byte) 0, vlen, elen, key, 0);

        if (!(entryheader.keyLength > 1024 || vlen + elen > 0x500000 || vlen == 0
                || (extraData != null && extraData.length > Short.MAX_VALUE))) {
            try {
                rwLock.writeLock().lock();
                if (closed) {
                    return false;
                }
                recoverIfDeleted();
                System.nanoTime();

                int useBlocks = (entryheader.keyLength + 25 + entryheader.valueLength + elen + 127) / 128;
                if (!file.exists()) {
                    return false;
                }

                StatFs statfs = new StatFs(file.getAbsolutePath());
                boolean needContinue;
                if (fileInfo.endBlock + useBlocks <= fileInfo.blockCount &&
                        statfs.getAvailableBytes() >= (long) (useBlocks * 128)) {
                    needContinue = true;
                } else {
                    needContinue = compact(true) && fileInfo.endBlock + useBlocks <= fileInfo.blockCount;
                }

                if (needContinue) {
                    entryheader.generation = fileInfo.generation;
                    CacheItem cacheitem = EntryHeader.toItem(entryheader, fileInfo.endBlock);

                    ByteBuffer keyData = bufferPool.obtain();
                    try {
                        entryHeaderBuffer.position(0);
                        EntryHeader.writeTo(entryHeaderBuffer, entryheader);

                        entryHeaderBuffer.position(0);
                        ByteBuffer keyBuffer = ByteBuffer.wrap(keyData.array(), 0, entryheader.keyLength);
                        if (keyBuffer != null) {
                            byte keys[] = entryheader.key.getBytes();
                            keyBuffer.put(keys);
                        }
                        keyBuffer.position(0);

                        ByteBuffer ds[];
                        if (extraData != null) {
                            // ByteBuffer.wrap(data, 0, vlen) limits the write to vlen bytes; a
                            // vlen larger than data.length throws, which the catch below turns
                            // into false.
                            ds = (new ByteBuffer[]{
                                    entryHeaderBuffer, keyBuffer, ByteBuffer.wrap(data, 0, vlen), ByteBuffer.wrap(extraData)
                            });
                        } else {
                            ds = (new ByteBuffer[]{
                                    entryHeaderBuffer, keyBuffer, ByteBuffer.wrap(data, 0, vlen)
                            });
                        }

                        fileChannel.position(fileInfo.endBlock * 128);
                        fileChannel.write(ds);
                        fileInfo.endBlock += useBlocks;
                        if (writeItem(cacheitem)) {
                            return true;
                        } else {
                            fileInfo.endBlock -= useBlocks;
                            return false;
                        }

                    } catch (Exception e) {
                        Log.e(TAG, "write data failed: " + e.getMessage());
                        return false;
                    } finally {
                        bufferPool.recycle(keyData);
                    }
                }
            } finally {
                rwLock.writeLock().unlock();
            }
            return false;

        } else {
            Log.w(TAG, "key need less than 1024byte; value need less than 5242880 byte;");
            Log.w(TAG, "key is " + key + "value length is " + vlen);
            return false;
        }

    }

    /**
     * Marks the slot-0 item for the key as removed: it sets totalLength to 0, stamps the current
     * generation, and appends a tombstone record so a reload also sees the removal. The indexed
     * object itself is changed, so the removal shows at once even if the record cannot be flushed.
     * isExpired then treats the item as expired, and the next wrap purges it. A key with no
     * indexed item returns true.
     */
    public final boolean remove(String key) {

        if (key == null) {
            return false;
        }

        try {
            rwLock.writeLock().lock();
            if (closed) {
                return false;
            }
            recoverIfDeleted();
            System.nanoTime();
            // Only the hash is looked up, so keys with the same hashCode share one index entry.
            int hash = key.hashCode();
            SparseArray sparsearray = indexMap.get(hash);
            if (sparsearray != null) {
                CacheItem cacheitem = (CacheItem) sparsearray.get(0);
                if (cacheitem != null) {
                    cacheitem.totalLength = 0;
                    cacheitem.generation = fileInfo.generation;
                    return writeItem(cacheitem);

                }
                return true;
            }
        } finally {
            rwLock.writeLock().unlock();
        }
        return true;
    }

    public final class ByteBlobs {
        public byte key[];
        public byte value[];
    }

    /**
     * Recycles up to five ByteBuffers. obtain hands out the most recently recycled one with
     * position 0, or a new 1024-byte buffer when the pool is empty. Access is synchronized on the
     * list.
     */
    public static final class BufferPool {
        public final ArrayList pool;

        public final void clear() {
            synchronized (pool) {
                pool.clear();
            }
        }

        public final void recycle(ByteBuffer bytebuffer) {
            if (bytebuffer == null) {
                return;
            }
            synchronized (pool) {
                // Buffers beyond five are not kept and are left to the garbage collector.
                if (pool.size() < 5) {
                    pool.add(bytebuffer);
                }
            }
        }

        public final ByteBuffer obtain() {
            synchronized (pool) {
                int size = pool.size();
                if (size > 0) {
                    ByteBuffer bytebuffer = (ByteBuffer) pool.get(size - 1);
                    pool.remove(size - 1);
                    bytebuffer.position(0);
                    return bytebuffer;
                } else {
                    return ByteBuffer.allocate(1024);
                }
            }
        }

        public BufferPool() {
            pool = new ArrayList();
        }
    }

    /**
     * Watches a directory for deletions. On one, it finds the registered cache for the deleted
     * file's absolute path and releases its file lock and closes its handles under the write lock.
     * The cache stays registered, and recoverIfDeleted recreates the file on the next put,
     * putSlice or remove.
     */
    public final class FileWatcher extends FileObserver {
        public final String directory;

        @Override
        public final void onEvent(int event, String path) {
            // Compares only the event type bits, ignoring any higher flag bits.
            if (((event & 0xfff) == FileObserver.DELETE)) {
                File deletedfile = new File(directory, path);
                ChocolateCache deletedcache;
                synchronized (ChocolateCache.class) {
                    deletedcache = (ChocolateCache) ChocolateCache.instances.get(deletedfile.getAbsolutePath());
                }
                if (deletedcache != null) {
                    try {
                        deletedcache.rwLock.writeLock().lock();
                        Log.w(TAG, (new StringBuilder()).append("CossCache: ").append(deletedcache.file.toString()).append(" has been delete & now close the handle").toString());
                        if (deletedcache.fileLock != null) {
                            deletedcache.fileLock.release();
                        }
                        if (deletedcache.randomAccessFile != null) {
                            deletedcache.randomAccessFile.close();
                        }
                        if (deletedcache.fileChannel != null) {
                            deletedcache.fileChannel.close();
                        }
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    } finally {
                        deletedcache.rwLock.writeLock().unlock();
                    }

                }
            }
        }

        public FileWatcher(String directory, String fileName) {
            // Only deletions are reported.
            super(directory, FileObserver.DELETE);
            this.directory = directory;
        }
    }

    /**
     * Per-entry header stored in the first 25 bytes of an entry's first block, followed by the key
     * bytes, the value and the extra data. The constructor sets the fixed magic and derives
     * keyLength from the key's default-charset bytes. With a null key, as in the recovery scan,
     * keyLength stays 0 until it is read from the file.
     */
    public static final class EntryHeader {

        public final int valueLength;
        public final short extraLength;
        public int checksum;
        public byte generation;
        public final int magic;
        public final int slot;
        public String key;
        public short keyLength;
        public byte hits;
        public byte reserved;
        public short reserved2;

        public EntryHeader(byte generation, int valueLength, short extraLength, String key, int slot) {

            magic = 538052376;
            this.key = key;
            if (key != null) {
                keyLength = (short) key.getBytes().length;
            }
            this.generation = generation;
            this.valueLength = valueLength;
            this.extraLength = extraLength;
            this.slot = slot;
        }

        /**
         * Builds an index item for an entry at block. totalLength counts value and extra but not
         * key or header, and keyHash is the key's hashCode, so key must not be null.
         */
        public static CacheItem toItem(EntryHeader entryheader, int block) {
            CacheItem cacheitem = new CacheItem();
            cacheitem.totalLength = entryheader.valueLength + entryheader.extraLength;
            cacheitem.generation = entryheader.generation;
            cacheitem.keyHash = entryheader.key.hashCode();
            cacheitem.hits = entryheader.hits;
            cacheitem.block = block;
            cacheitem.slot = entryheader.slot;
            return cacheitem;
        }

        /**
         * Writes the 25 bytes in the order the recovery scan in open reads them:
         * 4+1+4+2+4+2+1+1+2+4.
         */
        public static void writeTo(ByteBuffer bytebuffer, EntryHeader entryheader) {
            if (bytebuffer == null) {
                return;
            }
            bytebuffer.putInt(entryheader.magic);
            bytebuffer.put(entryheader.generation);
            bytebuffer.putInt(entryheader.valueLength);
            bytebuffer.putShort(entryheader.extraLength);
            bytebuffer.putInt(entryheader.slot);
            bytebuffer.putShort(entryheader.keyLength);
            bytebuffer.put(entryheader.hits);
            bytebuffer.put(entryheader.reserved);
            bytebuffer.putShort(entryheader.reserved2);
            bytebuffer.putInt(entryheader.checksum);
        }

    }

    /**
     * Holds the file header fields plus the in-memory positions. Only magic, blockCount,
     * generation and blockSize are stored in block 0; the block positions are set by open and
     * advanced by compact and put.
     */
    public static final class FileInfo {

        public int blockSize;
        public int endBlock;
        public int startBlock;
        public byte generation;

        public int magic = 427951654;
        public int blockCount;
        public int lastStartBlock;

        /**
         * Reads the 13 stored header bytes; startBlock, endBlock and lastStartBlock are left at 0.
         */
        public static FileInfo readFileInfo(ByteBuffer bytebuffer) {
            if (bytebuffer == null) {
                return null;
            }
            FileInfo fileinfo = new FileInfo();
            fileinfo.magic = bytebuffer.getInt();
            fileinfo.blockCount = bytebuffer.getInt();
            fileinfo.generation = bytebuffer.get();
            fileinfo.blockSize = bytebuffer.getInt();
            return fileinfo;
        }

        /**
         * Copies every field except magic and lastStartBlock into target.
         */
        public static void copy(FileInfo source, FileInfo target) {
            target.startBlock = source.startBlock;
            target.blockCount = source.blockCount;
            target.endBlock = source.endBlock;
            target.generation = source.generation;
            target.blockSize = source.blockSize;
        }

    }

    /**
     * Parsed 22-byte segment header: blockStart is the back link to the previous segment, blockEnd
     * the forward link to the next, and generation filters the segment's records.
     */
    public static final class IndexHeader {

        public int blockStart;
        public int blockEnd;
        public byte itemCount;
        public byte generation;

    }

    /**
     * One index entry: block is where the entry starts, totalLength its value plus extra bytes (0
     * marks a removal), and keyHash and slot its place in indexMap. Its 22-byte index record is
     * written by writeItem and read by readIndexHeader.
     */
    public static final class CacheItem {

        public final void incrementHits() {
            if (hits < Byte.MAX_VALUE) {
                hits++;
            }
        }

        public int slot;
        public int pad;
        public byte hits;
        public byte generation;
        public int totalLength;
        public int block;
        public int keyHash;

        public CacheItem() {
            pad = 0;
        }

    }
}
