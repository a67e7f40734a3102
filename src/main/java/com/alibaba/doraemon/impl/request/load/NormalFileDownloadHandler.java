/*
 * Collects the segments of a small LWP download, in order, into a pooled byte buffer whose read
 * position is mStart, inherited from AbsDownloaderHandler together with mInvalid, mPBOutputStream
 * and mDataCallback. processSegment validates each progress segment, appends it and advances
 * mStart. finishSegment appends the final segment and, once the buffered size equals the total
 * length, delivers an InputStream, caches the bytes on a download thread and checks the CRC64.
 * Every failure goes through deliveryException, which closes the buffer and reports a
 * DownloadErrorException.
 */
package com.alibaba.doraemon.impl.request.load;

import android.net.Uri;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.RequestEnv;
import com.alibaba.doraemon.image.memory.PoolFactory;
import com.alibaba.doraemon.image.memory.PooledByteBufferInputStream;
import com.alibaba.doraemon.impl.request.DownloadErrorException;
import com.alibaba.doraemon.impl.request.OutInputStream;
import com.alibaba.doraemon.impl.request.VolleyResponse;
import com.alibaba.doraemon.lwp.LWPFileSegment;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.request.Request;
import com.alibaba.doraemon.utils.StringUtils;

import java.io.IOException;

/** 小文件下载 处理
 *
 */
public class NormalFileDownloadHandler extends AbsDownloaderHandler{
    private final static String TAG = "NormalFileDownloadHandler";

    private Request mRequest;
    public NormalFileDownloadHandler(Request req){
        this(req, null);
    }

    public NormalFileDownloadHandler(Request req, DataCallback dataCallback){
        this(req, dataCallback, 0);
    }

    /**
     * The offset is passed to the base class. The shorter constructors use 0 and a null callback.
     */
    public NormalFileDownloadHandler(Request req, DataCallback dataCallback, long offset){
        super(dataCallback, offset);
        mRequest = req;
    }

    @Override
    public void deliveryException(String url, String errCode, String errMsg) {
        super.deliveryException(url, errCode, errMsg);
        if(mPBOutputStream != null){
            mPBOutputStream.close();
        }
        if(mDataCallback != null){
            mDataCallback.onError(new DownloadErrorException(errCode, errMsg));
        }
    }

    @Override
    public boolean isHuge() {
        // Returning false means LWPDataFetcher's cancel flag never stops this handler's segments
        // in the listener.
        return false;
    }

    @Override
    public boolean finishSegment(LWPFileSegment segment) {

        if(mRequest == null) return false;

        final String url = mRequest.getRequestUrl();

        // The buffer is only created in processSegment, so a finish that arrives with no accepted
        // progress segment is reported as an error.
        if(mInvalid || mPBOutputStream == null) {
            deliveryException(url, "0", "SmallFileDLHandler request range is error!");
            return false;
        }

        try {
            long start = segment.getStart();
            long end = segment.getEnd();
            byte[] data = segment.getData();
            // Offsets are inclusive, so start 0 and end 65535 give 65536 bytes. Data of any other
            // length is not written.
            long len = end - start + 1;

            if (data != null && data.length == len) {
                if (mStart == start && mPBOutputStream.size() < segment.getTotalLength()) {
                    mPBOutputStream.write(data);
                } else {
                    DoraemonLog.outLogError(TAG, "Invalid offset of data");
                }
            }

            final int size = mPBOutputStream.size();
            long totalReceiveLen = size;
            // The download completes only if the buffer holds exactly the total length, for
            // example 100000 of 100000 bytes. Any gap or skipped segment ends in an "invalid
            // length" error.
            if (totalReceiveLen == segment.getTotalLength()) {
                RequestEnv.notifyOnDownloadLastSegment(url, "small");

                //正常结果回抛,先写数据才能读取，否则拿到空的数据
                if (mDataCallback != null){
                    // Delivery comes first, then caching and the CRC check. Each consumer gets its
                    // own stream over the buffer's bytes, so they do not share a read position.
                    mDataCallback.onSuccess(VolleyResponse.success(200, OutInputStream
                            .fromPooledByteBuffer(mPBOutputStream.toByteBuffer(), totalReceiveLen), totalReceiveLen, null));
                }

                final PooledByteBufferInputStream inputStream = new PooledByteBufferInputStream(mPBOutputStream.toByteBuffer());
                getDownloadThread().start(new Runnable() {
                    @Override
                    public void run() {
                        AbsDownloaderHandler.saveDataToCache(mRequest, inputStream, size);
                    }
                });

                checkCrc64(url, segment, new PooledByteBufferInputStream(mPBOutputStream.toByteBuffer()));
                return true;
            } else {
                deliveryException(url, "0", "SmallFileDLHandler request invalid length!");
            }
        } catch (IOException e) {
            deliveryException(url, "0", "SmallFileDLHandler "+e.getMessage());
        } finally {
            // The buffer is closed on every path, after the delivery, cache and CRC streams have
            // been built from it.
            mPBOutputStream.close();
        }
        return false;
    }

    @Override
    public boolean processSegment(LWPFileSegment segment) {

        if(mRequest == null) return false;

        final String url = mRequest.getRequestUrl();

        //早已经是无效任务，不再处理
        if(mInvalid){
            deliveryException(url,"0", "SmallFileDLHandler request range is error!");
            return false;
        }

        //无效segment,删除缓存
        if (isInvalidFileSegment(segment)) {
            mInvalid = true;

            if(mPBOutputStream != null){
                mPBOutputStream.close();
            }
            //移除缓存
            removeDataFromCache(mRequest);

            DDStringBuilder b = DDStringBuilderProxy.getDDStringBuilder();
            b.append("invalid segment ").append(':').append("path").append(':')
                    .append(Uri.parse(mRequest.getRequestUrl()).getPath()).append(':')
                    .append("start").append(':').append(mStart).append(':')
                    .append("fstart").append(':').append(segment.getStart());
            DoraemonLog.outLogError(TAG,  b.toString());

            deliveryException(url, "0", b.toString());

            return false;
        }

        if(mPBOutputStream == null) {
            // Allocated lazily with an initial size of 65536 on the first segment that passes the
            // validity check.
            mPBOutputStream = PoolFactory.getInstance().getPooledByteBufferFactory().newOutputStream(65536);
        }

        try {
            long start = segment.getStart();
            long end = segment.getEnd();
            byte[] data = segment.getData();
            long len = end - start + 1;

            if(data != null && data.length == len) {
                // Only a segment that starts exactly at mStart and arrives while the buffer is
                // below the total length is written. Out-of-order or surplus segments are logged
                // with error kind 1, and bad lengths with kind 2, yet the method still returns
                // true so the download goes on.
                if(mStart == start && mPBOutputStream.size() < segment.getTotalLength()) {
                    //写入文件
                    mPBOutputStream.write(data);
                    mStart = end + 1;
                } else {
                    RequestEnv.notifyOnDownloadSegmentError(url, "small", 1);

                    String builder = StringUtils.getAppendString("Invalid offset of data for small ",
                            String.valueOf(mStart), "!=",
                            String.valueOf(start), ", stream :",
                            String.valueOf(mPBOutputStream.size()), ", total: ",
                            String.valueOf(segment.getTotalLength()));
                    DoraemonLog.outLogError(TAG, builder);
                }
            } else {
                RequestEnv.notifyOnDownloadSegmentError(url, "small", 2);

                String builder = StringUtils.getAppendString("Invalid length of data for small, size = ",
                        data != null ? String.valueOf(data.length) : "null", ", start ",
                        String.valueOf(start), ", end ", String.valueOf(end));
                DoraemonLog.outLogError(TAG, builder);
            }
        } catch (IOException e) {
            deliveryException(url,"0", "SmallFileDLHandler "+e.getMessage());
            return false;
        } 

        // The first-segment notice is sent only after the offset-0 segment has been handled.
        if(segment.getStart()==0) {
        	RequestEnv.notifyOnDownloadFirstSegment(url, "small");
        }
        return true;
    }
}
