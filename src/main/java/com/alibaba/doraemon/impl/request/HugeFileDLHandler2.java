/*
 * Gathers downloaded file segments on the caller's thread until their data reaches a byte limit
 * chosen from free device memory, then passes each full queue to one shared background
 * HandlerThread. On that thread each batch is checked for contiguous offsets and exact lengths,
 * appended to a reused pooled output stream, and saved into the cache at the first segment's
 * offset. The last segment travels in a FINISH message, which writes the final batch with the end
 * flag set, reads the whole entry back from the cache and posts it as a 200 response. Queues and
 * message carriers are recycled through static pools.
 */
package com.alibaba.doraemon.impl.request;

import android.app.ActivityManager;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.core.util.Pools;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.RequestEnv;
import com.alibaba.doraemon.image.memory.PoolFactory;
import com.alibaba.doraemon.image.memory.PooledByteBufferInputStream;
import com.alibaba.doraemon.image.memory.PooledByteBufferOutputStream;
import com.alibaba.doraemon.lwp.LWPFileDownloader;
import com.alibaba.doraemon.lwp.LWPFileSegment;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.utils.CommonUtils;
import com.alibaba.doraemon.utils.StringUtils;

import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.HashMap;

/**
 * Huge文件下载处理类
 *
 * 分块数据在独立的后台线程中处理，当累积的分块达到一定大小时写入缓存，该大小依据当前可用内存来判断。
 */
public class HugeFileDLHandler2 extends DownloaderHandler implements Handler.Callback {
    private static final String TAG = "HugeFileDLHandler2";
    private static final int _1MB  = 1024 * 1024;
    private static final int _1K   = 1024;
    /**
     * Upper bound on the initial capacity of a newly created queue.
     */
    private static final int MAX_ELEMS = 200;
    /**
     * Fallback batch limit of 65536 bytes, used when the memory service is missing or free memory
     * is 10 MB or less.
     */
    private static final int ADMIN_SIZE = 65536;

    private static final  int PROCESS_QUEUE = 1;
    private static final int FINISH = 2;
    private static final int INVALID = 3;
    /**
     * Up to 50 spare queues shared by every handler instance; processQueue returns each finished
     * queue here.
     */
    private static final Pools.SynchronizedPool<ArrayDeque<LWPFileSegment>> LWP_FILE_POOL =
            new Pools.SynchronizedPool<>(50);

    /**
     * Created lazily in sendMessage on the shared thread's looper, so handleMessage always runs on
     * that thread.
     */
    private Handler mHandler;
    /**
     * Batch byte limit, fixed when the first segment arrives; also the initial capacity of the
     * pooled output stream.
     */
    private int     mSize;
    /**
     * Sum of data lengths of the segments now in mCurrentQueue.
     */
    private int                      mCurrentSize;
    private ArrayDeque<LWPFileSegment> mCurrentQueue;

    public HugeFileDLHandler2(ExceptionHandler exceptionHandler, long start) {
        super(exceptionHandler, start);
    }

    /**
     * Estimates how many segments fit in mSize, as a capacity hint for a new queue. Example: mSize
     * 262144 and a segment spanning 0..8191 gives distance 8191 and 262144 / 8191 = 32. A
     * data-less zero-span segment yields 1; a zero span with data becomes 1 byte, so the result is
     * capped at MAX_ELEMS.
     */
    private int getElements(LWPFileSegment segment) {
        int distance = (int) (segment.getEnd() - segment.getStart());
        if (distance == 0 && segment.getData() == null) {
            distance = mSize;
        }

        distance = distance == 0 ? 1 : distance;
        int elements  = mSize / distance;
        return elements > MAX_ELEMS ? MAX_ELEMS : elements;
    }

    /**
     * Maps free memory to a batch limit: above 100 MB gives 1 MB, above 50 MB gives 512 KB, above
     * 25 MB gives 256 KB, above 10 MB gives 128 KB. Example: 60 MB free returns 524288.
     */
    private static long getSuggestMaxSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return ADMIN_SIZE;
        }

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        long availableMemory = memoryInfo.availMem;

        if (availableMemory > _1MB * 100) {
            return _1MB;
        } else if (availableMemory > _1MB * 50) {
            return _1MB / 2;
        } else if (availableMemory > _1MB * 25) {
            return _1MB / 4;
        } else if (availableMemory > _1MB * 10) {
            return _1MB / 8;
        } else {
            return ADMIN_SIZE;
        }
    }

    /**
     * Posts to the shared background thread; messages on one looper run in the order sent, so
     * batches are written in arrival order.
     */
    private <T> void sendMessage(int msgDefine, T data) {
        if(mHandler == null) {
            mHandler = new Handler(HugeFileDownloadThread.getHandleThread().getLooper(), this);
        }

        Message msg = Message.obtain();
        msg.what = msgDefine;
        msg.obj  = data;
        mHandler.sendMessage(msg);
    }

    /**
     * A pooled queue is cleared before reuse; only a new queue uses the capacity estimate.
     */
    private ArrayDeque<LWPFileSegment> acquireQueue(LWPFileSegment segment) {
        ArrayDeque<LWPFileSegment> queue = LWP_FILE_POOL.acquire();
        if (queue == null) {
            return new ArrayDeque<>(getElements(segment));
        }

        queue.clear();
        return queue;
    }

    private void add2Queue(LWPFileSegment segment) {
        byte[] data = segment.getData();
        // Segments without data are neither queued nor counted toward mCurrentSize.
        if (data == null) {
            return;
        }

        mCurrentQueue.add(segment);
        mCurrentSize += data.length;
    }

    /**
     * Returns true once the batch has been written and handed to the cache (the cache result is
     * not checked), and false after an error was reported; the do/while(false) lets each break
     * skip to the false return.
     */
    private boolean processQueue(VolleyRequest<?> request, ArrayDeque<LWPFileSegment> segments, boolean saveInFile) {
        do {
            if (segments == null || segments.isEmpty()) {
                deliveryException(request, "0", "processQueue queue is empty");
                break;
            }

            // The first segment supplies both the cache offset for this batch and the total file
            // length.
            LWPFileSegment firstSeg = segments.getFirst();
            long fileTotalSize      = firstSeg.getTotalLength();
            long requestStartOffset = firstSeg.getStart();

            LWPFileDownloader lwpFileDownloader = (LWPFileDownloader) Doraemon.getArtifact("LWPFILEDOWNLOADER");
            if (null == lwpFileDownloader) {
                deliveryException(request, "0", "processQueue lwpFileDownloader is null");
                break;
            }

            PooledByteBufferInputStream inputStream = null;
            // A batch that starts at offset 0 holds the beginning of the file.
            if (firstSeg.getStart() == 0 && request != null) {
                RequestEnv.notifyOnDownloadFirstSegment(request.getUrl(), "huge");
            }

            try {
                // write data
                if (mPBOutputStream == null) {
                    // The output stream outlives a single batch: it is reset after partial batches
                    // and closed only after the final one.
                    mPBOutputStream = PoolFactory.getInstance().getPooledByteBufferFactory().newOutputStream(mSize);
                }

                // Next byte offset expected; a segment is written only if it starts exactly here,
                // so any gap stops later segments of this batch from being written.
                long startOff = requestStartOffset;
                for (LWPFileSegment segment : segments) {
                    byte[] segData = segment.getData();
                    if (segData == null) {
                        lwpFileDownloader.release(segment);
                        continue;
                    }

                    long start   = segment.getStart();
                    long end     = segment.getEnd();
                    // End is inclusive, so a segment from 0 to 8191 must carry exactly 8192 bytes.
                    long segLength = end - start + 1;
                    int length   = segData.length;

                    if (length == segLength) {
                        // Besides the offset, the stream must still be shorter than the whole
                        // file, so nothing is appended past the total length.
                        if (start == startOff
                                && mPBOutputStream.size() < segment.getTotalLength()) {
                            mPBOutputStream.write(segData);
                            startOff += length;
                        } else {
                            // Rejected segments are only logged and reported; the loop goes on
                            // with the next one.
                            String msg =
                                    StringUtils.getAppendString("Invalid offset of data for huge ", String.valueOf(
                                            startOff), "!=", String.valueOf(start), ", stream :", String.valueOf(
                                            mPBOutputStream.size()), ", total: ", String.valueOf(segment.getTotalLength()));
                            if (request != null) {
                                RequestEnv.notifyOnDownloadSegmentError(request.getUrl(), "huge", 1);
                            }
                            DoraemonLog.outLogError(TAG, msg);
                        }
                    } else {
                        String msg =
                                StringUtils.getAppendString("Invalid length of data for huge, size = ", String.valueOf(
                                        segData.length), ", start ", String.valueOf(start), ", end ", String.valueOf(end));
                        if (request != null) {
                            RequestEnv.notifyOnDownloadSegmentError(request.getUrl(), "huge", 2);
                        }
                        DoraemonLog.outLogError(TAG, msg);
                    }
                    // Every segment goes back to the downloader once inspected, whether it was
                    // written or not.
                    lwpFileDownloader.release(segment);
                }
                // Wraps everything written so far for the cache write.
                inputStream = new PooledByteBufferInputStream( mPBOutputStream.toByteBuffer());
                // The length argument is the total file size, which putSegToCache records as
                // content-length.
                putSegToCache(inputStream, requestStartOffset, fileTotalSize, request, saveInFile);

            } catch (Exception e) {
                // The finally block still runs, so the stream is reset or closed and the queue
                // recycled before false is returned.
                deliveryException(request, "0", "processQueue error");
                break;
            } finally {
                if (mPBOutputStream != null) {
                    // The end-of-file batch closes the stream; other batches reset it to mSize for
                    // reuse.
                    if (saveInFile){
                        mPBOutputStream.close();
                    } else {
                        try {
                            mPBOutputStream.reset(mSize);
                        } catch (IllegalStateException e) {
                            e.printStackTrace();
                            // Dropping the stream lets the next batch build a fresh one.
                            mPBOutputStream = null;
                        }
                    }
                }
                if (inputStream != null) {
                    inputStream.closeByteBuffer();
                }

                // The queue goes back to the shared pool, so callers must not touch it after this
                // method returns.
                segments.clear();
                LWP_FILE_POOL.release(segments);
            }

            return  true;
        } while (false);

        return  false;
    }

    /**
     * Runs on the background thread for FINISH: writes the last batch with the end flag, then
     * reads the full cached entry and posts it with status 200 and the stream's length. If the
     * cache returns nothing, the exception handler is called directly and false is returned.
     */
    private boolean processLastSegment(ResponseDelivery delivery, VolleyRequest<?> request, ArrayDeque<LWPFileSegment> queue) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[processLastSegment] handle last segment");
        }

        do {
            if (!processQueue(request, queue, true)) {
                break;
            }

            if (request != null) {
                RequestEnv.notifyOnDownloadLastSegment(request.getUrl(), "huge");
            }

            Response cacheData = getCacheClient(request).onReadData(request.getRequest());
            if (cacheData != null) {
                RequestInputStream stream = cacheData.getResponseBody();
                delivery.postResponse(request, VolleyResponse.success(200, stream, stream.length(), null));
                return true;
            } else {
                mExceptionHandler.onExceptionHandle("0", "response body is null !!");
            }
        } while (false);
        return false;
    }


    @Override
    public void deliveryException(VolleyRequest<?> request, String errorCode, String msg) {
        super.deliveryException(request, errorCode, msg);
        if (mPBOutputStream != null) {
            mPBOutputStream.close();
        }
        mExceptionHandler.onExceptionHandle(errorCode, msg);
    }

    @Override
    public boolean processSegment(VolleyRequest<?> request, LWPFileSegment segment) {
        if (mInvalid || segment == null || request == null) {
            return false;
        }

        // Once a segment is rejected, mInvalid makes this and finishSegment refuse all later
        // segments, and the partial cache entry is removed on the background thread.
        if (isInvalidFileSegment(segment)) {
            mInvalid = true;
            sendMessage(INVALID, request);
            DDStringBuilder builder = DDStringBuilderProxy.getDDStringBuilder();
            builder.append("invalid segment ")
                    .append(':')
                    .append("path")
                    .append(':')
                    .append(Uri.parse(request.getUrl()).getPath())
                    .append(':')
                    .append("start")
                    .append(':')
                    .append(mStart)
                    .append(':')
                    .append("fstart")
                    .append(':')
                    .append(segment.getStart());
            deliveryException(request, "0", builder.toString());
            return false;
        }

        // The first accepted segment fixes mSize for the rest of the download and creates the
        // first queue.
        if (mCurrentQueue == null) {
            mSize = (int) getSuggestMaxSize(Doraemon.getContext());
            mCurrentQueue = acquireQueue(segment);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "[processSegment] getSuggestMaxSize = " + mSize);
            }
        }

        // The check runs before adding, so a batch can exceed mSize by one segment. Example: mSize
        // 65536 with 16384-byte segments; after four, mCurrentSize is 65536, and the fifth sends
        // the batch and starts a fresh queue.
        if (mCurrentSize >= mSize) {
            // The sent queue now belongs to the background thread; the field gets a new queue at
            // once.
            sendMessage(PROCESS_QUEUE, Segment.acquire(request, mCurrentQueue));
            mCurrentQueue = acquireQueue(segment);
            mCurrentSize  = 0;
        }

        add2Queue(segment);
        // mStart moves just past this segment's inclusive end and appears in the invalid-segment
        // message.
        mStart = segment.getEnd() + 1;
        return true; //已接受并处理，不要处理反而不是正常的
    }

    @Override
    public boolean finishSegment(ResponseDelivery delivery, VolleyRequest<?> request, LWPFileSegment segment) {
        if (mInvalid || segment == null || delivery == null || request == null) {
            return false;
        }

        // A download that never passed through processSegment has no queue and fails here with
        // the range error.
        if (mCurrentQueue == null) {
            deliveryException(request, "0", "File Segment range error !!!");
            return false;
        }

        add2Queue(segment);
        sendMessage(FINISH, FinishSegment.acquire(request, delivery, mCurrentQueue));
        return true;
    }

    @Override
    public boolean putSegToCache(InputStream stream, long offset, long length, VolleyRequest request, boolean end) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[putSegToCache] skip = " + offset);
        }

        HashMap<String, String> headers = new HashMap<>();
        headers.put("content-length", Long.toString(length));
        byte[] headersByte = CommonUtils.map2JSONString(headers).getBytes();
        return getCacheClient(request).onSaveSegmentData(request.getRequest(), offset, stream, end, headersByte);
    }

    @Override
    public boolean isHuge() {
        return true;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case PROCESS_QUEUE: {
                Segment segment = (Segment) msg.obj;
                processQueue(segment.request, segment.queue, false);
                Segment.release(segment);
                return true;
            }

            case FINISH: {
                FinishSegment value = (FinishSegment) msg.obj;
                boolean ret = processLastSegment(value.delivery, value.request, value.queue);
                FinishSegment.release(value);
                return  ret;
            }

            case INVALID: {
                // Runs after the batches posted before it, so none of them saves into the cache
                // once the entry is removed.
                VolleyRequest<?> request = (VolleyRequest<?>) msg.obj;
                getCacheClient(request).onRemoveData(request.getRequest());
                return true;
            }
        }

        return false;
    }

    /**
     * Holds one HandlerThread shared by all handler instances, created and started on first use
     * under a class lock.
     */
    public static class HugeFileDownloadThread {
        private static final  String TAG = "HugeFileDownloadThread";
        private static HandlerThread sHandlerThread;

        private HugeFileDownloadThread() { }

        private static HandlerThread getHandleThread() {
            synchronized (HugeFileDownloadThread.class) {
                if (sHandlerThread == null) {
                    sHandlerThread = new HandlerThread(TAG);
                    sHandlerThread.start();
                }

                return sHandlerThread;
            }
        }
    }

    /**
     * Pooled carrier that moves a request and its full queue to the background thread for
     * PROCESS_QUEUE.
     */
    public static class Segment {
        VolleyRequest<?> request;
        ArrayDeque<LWPFileSegment> queue;

        private static final Pools.SynchronizedPool<Segment> SEGMENT_OBJECT_SIMPLE_POOL
                = new Pools.SynchronizedPool<>(50);

        private Segment() { }

        /**
         * Reuses a pooled instance when one is available, otherwise creates one, then fills its
         * fields.
         */
        public static Segment acquire(VolleyRequest<?> request, ArrayDeque<LWPFileSegment> queue) {
            Segment instance = SEGMENT_OBJECT_SIMPLE_POOL.acquire();
            if (instance == null) {
                instance = new Segment();
            }

            instance.init(request, queue);
            return instance;
        }

        public static void release(Segment instance) {
            SEGMENT_OBJECT_SIMPLE_POOL.release(instance);
        }

        public void init(VolleyRequest<?> request, ArrayDeque<LWPFileSegment> queue) {
            this.request = request;
            this.queue   = queue;
        }
    }


    /**
     * Pooled carrier for FINISH; it also holds the delivery that receives the final response.
     */
    public static class FinishSegment {
        VolleyRequest<?> request;
        ResponseDelivery delivery;
        ArrayDeque<LWPFileSegment> queue;

        private static final Pools.SynchronizedPool<FinishSegment> SEGMENT_OBJECT_SIMPLE_POOL
                = new Pools.SynchronizedPool<>(50);

        private FinishSegment() { }

        public static FinishSegment acquire(VolleyRequest<?> request, ResponseDelivery delivery, ArrayDeque<LWPFileSegment> queue) {
            FinishSegment instance = SEGMENT_OBJECT_SIMPLE_POOL.acquire();
            if (instance == null) {
                instance = new FinishSegment();
            }

            instance.init(request, delivery, queue);
            return instance;
        }

        public static void release(FinishSegment instance) {
            SEGMENT_OBJECT_SIMPLE_POOL.release(instance);
        }

        public void init(VolleyRequest<?> request, ResponseDelivery delivery, ArrayDeque<LWPFileSegment> queue) {
            this.request  = request;
            this.delivery = delivery;
            this.queue    = queue;
        }
    }
}
