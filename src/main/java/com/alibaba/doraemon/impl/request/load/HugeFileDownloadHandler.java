/*
 * Collects downloaded file segments into batches sized from the device's free memory and writes
 * each batch into the cache on one shared background thread. processSegment runs on the caller's
 * thread and adds segments to mCurrentQueue until the byte count reaches mSize. At that point it
 * posts the queue as PROCESS_QUEUE and starts a new one. finishSegment adds the last segment and
 * posts FINISH, which writes the final batch, closes the output stream, reads the whole response
 * back from the cache and reports it to the data callback. Queues and message payloads are reused
 * through synchronized pools, and one output stream is reset between batches.
 */
package com.alibaba.doraemon.impl.request.load;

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
import com.alibaba.doraemon.impl.request.DownloadErrorException;
import com.alibaba.doraemon.impl.request.VolleyResponse;
import com.alibaba.doraemon.lwp.LWPFileDownloader;
import com.alibaba.doraemon.lwp.LWPFileSegment;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.utils.StringUtils;

import java.util.ArrayDeque;

/**
 * Implements Handler.Callback so that posted batches are handled one at a time, in posting order,
 * on the shared HugeFileDownloadThread looper.
 */
public class HugeFileDownloadHandler extends AbsDownloaderHandler implements
        Handler.Callback {

    private static final int _1K = 1024;

    private static final int _1MB = 1024 * _1K;

    /**
     * Fallback batch size of 64 KB, used when there is no ActivityManager or available memory is
     * 10 MB or less.
     */
    private static final int ADMIN_SIZE = 64 * _1K;

    /**
     * Caps the initial queue capacity that getElements computes.
     */
    private static final int MAX_ELEMS = 200;

    private static final String TAG = "HugeFileDownloadHandler";

    private static final int PROCESS_QUEUE = 1;

    private static final int FINISH = 2;

    private static final int INVALID = 3;

    /**
     * Holds up to 50 reusable segment queues shared by all instances; processQueue returns each
     * queue here once its batch is handled.
     */
    private static final Pools.SynchronizedPool<ArrayDeque<LWPFileSegment>> LWP_FILE_POOL =
            new Pools.SynchronizedPool<>(50);

    /**
     * The queue being filled on the caller's side; once posted, the handler thread works on it and
     * a fresh queue takes its place.
     */
    private ArrayDeque<LWPFileSegment> mCurrentQueue;

    /**
     * Batch threshold in bytes, set once from getSuggestMaxSize on the first valid segment; it is
     * also the output stream's initial and reset capacity.
     */
    private int mSize;

    /**
     * Bytes of segment data in mCurrentQueue; set back to 0 when that queue is posted.
     */
    private int mCurrentSize;

    private Request mRequest;

    private Handler mHandler;

    /**
     * Owns one HandlerThread for the whole process, so batches from every huge download run
     * serially on it.
     */
    public static class HugeFileDownloadThread {

        private static HandlerThread sHandlerThread;

        private HugeFileDownloadThread() {
        }

        /**
         * Creates and starts the thread under the class lock, so callers that arrive at the same
         * time get the same started thread; nothing here ever quits it.
         */
        private static HandlerThread getHandleThread() {
            synchronized (HugeFileDownloadThread.class) {
                if (sHandlerThread == null) {
                    sHandlerThread = new HandlerThread("HugeFileDownloadThread");
                    sHandlerThread.start();
                }
                return sHandlerThread;
            }
        }

    }

    public HugeFileDownloadHandler(Request request) {
        this(request, null);
    }

    public HugeFileDownloadHandler(Request request, DataFetcher.DataCallback callback) {
        this(request, callback, 0);
    }

    /**
     * start goes to the superclass; processSegment later moves mStart past each accepted segment.
     */
    public HugeFileDownloadHandler(Request request, DataFetcher.DataCallback callback, long start) {
        super(callback, start);
        mRequest = request;
    }

    @Override
    public boolean isHuge() {
        return true;
    }

    /**
     * @see Handler.Callback#handleMessage(Message) .
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Runs on the shared thread. PROCESS_QUEUE returns true whatever processQueue reports,
        // while FINISH returns the result of processLastSegment; each payload goes back to its
        // pool after its fields have been read.
        switch (msg.what) {
            case PROCESS_QUEUE: {
                Segment object = (Segment) msg.obj;
                processQueue(object.request, object.queue, false);
                Segment.release(object);
                return true;
            }
            case FINISH: {
                FinishSegment object = (FinishSegment) msg.obj;
                boolean ret = processLastSegment(object.request, object.queue);
                FinishSegment.release(object);
                return ret;
            }
            case INVALID: {
                // Runs after the batches posted before it, so none of them saves into the cache
                // once the entry is removed.
                removeDataFromCache((Request) msg.obj);
                return true;
            }
            default:
                break;
        }
        return false;
    }

    /**
     * @see AbsDownloaderHandler#deliveryException(String, String, String) .
     */
    @Override
    public void deliveryException(String path, String statCode, String errMessage) {
        // Closes the stream so no later batch writes into it, then passes a DownloadErrorException
        // to the callback if one is set; this can run on either the caller's thread or the handler
        // thread.
        super.deliveryException(path, statCode, errMessage);

        if (mPBOutputStream != null) {
            mPBOutputStream.close();
        }

        if (mDataCallback != null) {
            mDataCallback.onError(new DownloadErrorException(statCode, errMessage));
        }
    }

    @Override
    public boolean finishSegment(LWPFileSegment segment) {
        if (mInvalid || segment == null) {
            return false;
        }

        // A download that never passed through processSegment has no queue and fails here with
        // the range error.
        if (mCurrentQueue == null) {
            deliveryException(mRequest.getRequestUrl(), "0", "File Segment range error !!!");
            return false;
        }

        // The final segment joins the current batch whatever its size, and that whole batch is
        // posted as FINISH.
        add2Queue(segment);

        sendMessage(FINISH, FinishSegment.acquire(mRequest, mCurrentQueue));

        return true;
    }

    @Override
    public boolean processSegment(LWPFileSegment segment) {
        if (mInvalid || segment == null) {
            return false;
        }

        // An invalid segment marks the handler invalid, so every later processSegment or
        // finishSegment call returns false; cached data is removed on the handler thread, and an
        // error naming the path, expected start and segment start is delivered, which closes the
        // stream.
        if (isInvalidFileSegment(segment)) {

            mInvalid = true;

            sendMessage(INVALID, mRequest);

            DDStringBuilder errmsg = DDStringBuilderProxy.getDDStringBuilder();
            errmsg.append("invalid segment ").append(':').append("path").append(':').append(Uri.parse(mRequest.getRequestUrl()).getPath())
                    .append(':').append("start").append(':').append(mStart)
                    .append(':').append("fstart").append(':').append(segment.getStart());

            deliveryException(mRequest.getRequestUrl(), "0", errmsg.toString());

            return false;
        }

        // Only the first valid segment sets the batch size and takes the first queue.
        if (mCurrentQueue == null) {
            mSize = (int) getSuggestMaxSize(Doraemon.getContext());
            mCurrentQueue = acquireQueue(segment);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "[processSegment] getSuggestMaxSize = " + mSize);
            }
        }

        // The threshold is checked before adding, so a batch can pass mSize by one segment: with
        // mSize 64 KB and 48 KB segments, the sizes go 48 KB then 96 KB, and the third segment
        // posts a two-segment batch and starts a new queue.
        if (mCurrentSize >= mSize) {
            sendMessage(PROCESS_QUEUE, Segment.acquire(mRequest, mCurrentQueue));
            mCurrentQueue = acquireQueue(segment);
            mCurrentSize = 0;
        }

        add2Queue(segment);

        // mStart becomes the next expected offset; a segment covering 0..1023 sets it to 1024.
        mStart = segment.getEnd() + 1;

        return true;
    }

    /**
     * A pooled queue is cleared before reuse, and a new queue gets its capacity from getElements.
     */
    private ArrayDeque<LWPFileSegment> acquireQueue(LWPFileSegment segment) {
        ArrayDeque<LWPFileSegment> queue = LWP_FILE_POOL.acquire();
        if (queue == null) {
            queue = new ArrayDeque<LWPFileSegment>(getElements(segment));
        } else {
            queue.clear();
        }
        return queue;
    }

    /**
     * Segments with null data are left out of the queue and add nothing to mCurrentSize.
     */
    private void add2Queue(LWPFileSegment segment) {
        byte[] data = segment.getData();
        if (data != null) {
            mCurrentQueue.add(segment);
            mCurrentSize += data.length;
        }
    }

    /**
     * Estimates how many segments of this width fit in mSize, capped at 200. Width is end minus
     * start, one less than the byte count: with mSize 524288 and a segment 0..8191, 524288 / 8191
     * gives 64. A zero width with data becomes 1 to avoid division by zero, and a zero width with
     * no data gives 1 element.
     */
    private int getElements(LWPFileSegment segment) {

        int segwidth = (int) (segment.getEnd() - segment.getStart());

        if (segwidth == 0 && segment.getData() == null) {
            segwidth = mSize;
        }

        if (segwidth == 0) {
            segwidth = 1;
        }

        int elements = mSize / segwidth;
        if (elements > HugeFileDownloadHandler.MAX_ELEMS) {
            elements = HugeFileDownloadHandler.MAX_ELEMS;
        }

        return elements;
    }

    // Picks the batch size from the currently available memory.
    private static long getSuggestMaxSize(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (am == null) {
            return ADMIN_SIZE;
        }

        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(info);

        // More than 100 MB free gives 1 MB, more than 50 MB gives 512 KB, more than 25 MB gives
        // 256 KB, and more than 10 MB gives 128 KB; for example, 60 MB free gives 512 KB.
        if (info.availMem > 100 * _1MB) {
            return _1MB;
        } else if (info.availMem > 50 * _1MB) {
            return 512 * _1K;
        } else if (info.availMem > 25 * _1MB) {
            return 256 * _1K;
        } else if (info.availMem > 10 * _1MB) {
            return 128 * _1K;
        }

        return ADMIN_SIZE;
    }

    /**
     * Handles the final batch with isFinish true so the stream is closed, then reads the full
     * response from the cache and delivers it as status 200. It returns true only when that
     * success is delivered, so with no callback it returns false even after a successful write.
     */
    private boolean processLastSegment(Request request, ArrayDeque<LWPFileSegment> queue) {
        if (Log.isLoggable(TAG, Log.DEBUG)) {
            Log.d(TAG, "[processLastSegment] handle last segment");
        }

        boolean processResult = processQueue(request, queue, true);

        if (processResult) {
            if (request != null) {
                String path = request.getRequestUrl();
                RequestEnv.notifyOnDownloadLastSegment(path, "huge");
            }

            if (mDataCallback != null) {
                Response ret = readDataFromCache(request);
                if (ret != null) {
                    RequestInputStream body = ret.getResponseBody();
                    mDataCallback.onSuccess(VolleyResponse.success(200, body, body.length(), null));
                    return true;
                } else {
                    deliveryException(request.getRequestUrl(), "0", "response body is null !!");
                }
            }
        }

        return false;
    }

    /**
     * Joins contiguous segments in the shared stream, returns every segment to the downloader, and
     * saves the result to the cache as one piece starting at the first segment's offset.
     */
    private boolean processQueue(Request request, ArrayDeque<LWPFileSegment> queue, boolean isFinish) {
        if (request == null) {
            return false;
        }

        String url = request.getRequestUrl();

        if (queue.isEmpty()) {
            deliveryException(url, "0", "processQueue queue is empty");
            return false;
        }

        LWPFileSegment first = queue.getFirst();
        final long total = first.getTotalLength();
        // skip is the cache offset for this batch, and total is the file length reported by the
        // first segment.
        long skip = first.getStart();

        LWPFileDownloader lwpFileDownloader = (LWPFileDownloader) Doraemon.getArtifact("LWPFILEDOWNLOADER");
        if (lwpFileDownloader == null) {
            deliveryException(url, "0", "processQueue lwpFileDownloader is null");
            return false;
        }

        if (first.getStart() == 0) {
            RequestEnv.notifyOnDownloadFirstSegment(url, "huge");
        }

        PooledByteBufferInputStream pis = null;
        try {
            if (mPBOutputStream == null) {
                mPBOutputStream = PoolFactory.getInstance().getPooledByteBufferFactory().newOutputStream(mSize);
            }

            long next = skip;
            byte[] data;
            for (LWPFileSegment s : queue) {
                data = s.getData();

                if (data != null) {
                    long start = s.getStart();
                    long end = s.getEnd();

                    // Data must exactly fill the inclusive range, so a segment 0..1023 must hold
                    // 1024 bytes; otherwise it is logged with error code 2 and skipped.
                    if (data.length == end - start + 1) {
                        // A segment is written only if it starts exactly where the last one ended
                        // and the stream is still shorter than the total length. Gaps, overlaps
                        // and extra segments are logged with code 1, skipped, and do not advance
                        // next.
                        if (start == next && mPBOutputStream.size() < s.getTotalLength()) {
                            mPBOutputStream.write(data);
                            next = end + 1;
                        } else {
                            RequestEnv.notifyOnDownloadSegmentError(url, "huge", 1);

                            String message = StringUtils.getAppendString("Invalid offset of data for huge ",
                                    String.valueOf(next), "!=", String.valueOf(start),
                                    ", stream :", String.valueOf(mPBOutputStream.size()),
                                    ", total: ", String.valueOf(s.getTotalLength()));

                            DoraemonLog.outLogError(TAG, message);
                        }
                    } else {
                        RequestEnv.notifyOnDownloadSegmentError(url, "huge", 2);

                        String message = StringUtils.getAppendString("Invalid length of data for huge, size = ",
                                String.valueOf(data.length), ", start ", String.valueOf(start),
                                ", end ", String.valueOf(end));

                        DoraemonLog.outLogError(TAG, message);
                    }
                }

                // Every segment is released, whether written, skipped or without data.
                lwpFileDownloader.release(s);
            }

            pis = new PooledByteBufferInputStream(mPBOutputStream.toByteBuffer());

            saveSegToCache(pis, skip, total, request, isFinish);

            if (Log.isLoggable(TAG, Log.DEBUG)) {
                Log.d(TAG, "[putSegToCache] skip = " + skip);
            }
            return true;
        } catch (Exception ex) {
            deliveryException(request.getRequestUrl(), "0", "processQueue error");
        } finally {
            if (mPBOutputStream != null) {
                // The last batch closes the stream. Other batches reset it to mSize for the next
                // one; if the reset throws, the stream is dropped and recreated for the next
                // batch.
                if (isFinish) {
                    mPBOutputStream.close();
                } else {
                    try {
                        mPBOutputStream.reset(mSize);
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                        mPBOutputStream = null;
                    }
                }
            }

            // The queue is cleared and pooled here, so no caller may use it after processQueue
            // returns.
            queue.clear();
            LWP_FILE_POOL.release(queue);

            if (pis != null) {
                pis.closeByteBuffer();
            }
        }

        return false;
    }

    /**
     * Creates the Handler lazily on first use, bound to the shared thread's looper with this
     * instance as callback.
     */
    private <T> void sendMessage(int what, T object) {
        if (mHandler == null) {
            mHandler = new Handler(HugeFileDownloadThread.getHandleThread().getLooper(), this);
        }
        Message message = Message.obtain();
        message.what = what;
        message.obj = object;
        mHandler.sendMessage(message);
    }

    /**
     * Message payload that pairs a request with its batch queue; init overwrites both fields so
     * pooled instances can be reused.
     */
    public static abstract class AbsSegment {
        Request request;

        ArrayDeque<LWPFileSegment> queue;

        private AbsSegment() {
        }

        public void init(Request request, ArrayDeque<LWPFileSegment> queue) {
            this.request = request;
            this.queue = queue;
        }
    }

    /**
     * Payload for PROCESS_QUEUE, reused through a pool of up to 50; handleMessage releases it
     * after processing.
     */
    public static class Segment extends AbsSegment {
        private static final Pools.SynchronizedPool<Segment> SEGMENT_OBJECT_SIMPLE_POOL =
                new Pools.SynchronizedPool<>(50);

        private Segment() {
        }

        public static Segment acquire(Request request, ArrayDeque<LWPFileSegment> queue) {
            Segment object = SEGMENT_OBJECT_SIMPLE_POOL.acquire();
            if (object == null) {
                object = new Segment();
            }
            object.init(request, queue);
            return object;
        }

        public static void release(Segment object) {
            SEGMENT_OBJECT_SIMPLE_POOL.release(object);
        }
    }

    /**
     * Payload for FINISH, kept in its own pool of up to 50 and released by handleMessage after the
     * last batch.
     */
    public static class FinishSegment extends AbsSegment {
        private static final Pools.SynchronizedPool<FinishSegment> SEGMENT_OBJECT_SIMPLE_POOL =
                new Pools.SynchronizedPool<>(50);

        private FinishSegment() {
        }

        public static FinishSegment acquire(Request request, ArrayDeque<LWPFileSegment> queue) {
            FinishSegment object = SEGMENT_OBJECT_SIMPLE_POOL.acquire();
            if (object == null) {
                object = new FinishSegment();
            }
            object.init(request, queue);
            return object;
        }

        public static void release(FinishSegment object) {
            SEGMENT_OBJECT_SIMPLE_POOL.release(object);
        }
    }
}
