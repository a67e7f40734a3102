/*
 * Collects a small download that arrives as LWP file segments into one pooled byte buffer, then
 * delivers the whole body as a single response. processSegment is called for each segment before
 * the last one. It appends a segment only when its start equals the expected offset mStart, then
 * moves mStart past the segment's end. finishSegment takes the last segment, checks the buffered
 * size against the total length, and may swap in satellite-decoded bytes. It then posts a 200
 * response, saves the body to cache on the download thread and runs a CRC64 check. mInvalid,
 * mStart and mPBOutputStream are inherited state shared by these calls, and deliveryException
 * closes the buffer on every failure.
 */
package com.alibaba.doraemon.impl.request;

import android.net.Uri;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.IDoraemonSwitchProvider;
import com.alibaba.doraemon.RequestEnv;
import com.alibaba.doraemon.image.memory.PoolFactory;
import com.alibaba.doraemon.image.memory.PooledByteBufferInputStream;
import com.alibaba.doraemon.image.memory.PooledByteBufferOutputStream;
import com.alibaba.doraemon.lwp.LWPFileSegment;
import com.alibaba.doraemon.lwp.LWPFileSegmentExtend;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.RequestNetworkService;
import com.alibaba.doraemon.utils.CommonUtils;

import java.io.IOException;
import java.util.HashMap;

public class SmallFileDLHandler extends DownloaderHandler {
    private static final String TAG = "SmallFileDLHandler";

    /**
     * The start offset is passed unchanged to the superclass.
     */
    public SmallFileDLHandler(ExceptionHandler exhandler, long start) {
        super(exhandler, start);
    }

    @Override
    public boolean processSegment(VolleyRequest<?> request, LWPFileSegment segment) {
        String errMsg = "";
        // Once a segment has been judged invalid, every later call fails at once with code "0" and
        // does not touch the buffer.
        if (mInvalid) {
            errMsg = "SmallFileDLHandler request range is error!";
            deliveryException(request, "0", errMsg);
            return false;
        }
        // On an invalid segment the handler marks itself invalid and closes the buffer. It asks
        // the cache client to remove data for this request, then reports the path, expected start
        // and segment start.
        if (isInvalidFileSegment(segment)) {
            mInvalid = true;
            if (mPBOutputStream != null) {
                mPBOutputStream.close();
            }
            getCacheClient(request).onRemoveData(request.getRequest());

            DDStringBuilder sb = DDStringBuilderProxy.getDDStringBuilder();
            sb.append("invalid segment ").append(':').append("path").append(':').append(Uri.parse(request.getUrl()).getPath())
                .append(':').append("start").append(':').append(mStart)
                .append(':').append("fstart").append(':').append(segment.getStart());
            DoraemonLog.outLogError(TAG, sb.toString());
            errMsg = sb.toString();

            deliveryException(request, "0", errMsg);
            return false;
        }

        // The buffer is created on the first valid segment, so a null buffer in finishSegment
        // means no segment ever reached this point.
        if (mPBOutputStream == null) {
            mPBOutputStream = PoolFactory.getInstance().getPooledByteBufferFactory().newOutputStream(65536);
        }

        long start = segment.getStart();
        long end = segment.getEnd();
        byte[] data = segment.getData();
        // The range is inclusive, so a segment with start 0 and end 1023 must carry exactly 1024
        // bytes.
        if (data != null && data.length == end - start + 1) {
            // Only a contiguous segment is written, and only while the buffer is still short of
            // the total. After writing bytes 0–1023, mStart becomes 1024.
            if (start == mStart && mPBOutputStream.size() < segment.getTotalLength()) {
                try {
                    mPBOutputStream.write(data);
                    mStart = end + 1;
                }
                catch (IOException e) {
                    // A write failure ends the request through deliveryException, which also
                    // closes the buffer.
                    errMsg = TAG + " " + e.getMessage();
                    deliveryException(request, "0", errMsg);
                    return false;
                }
            }
            else {
                // An out-of-order or surplus segment is dropped and reported as segment error 1,
                // but the method still returns true so the download goes on.
                errMsg = "Invalid offset of data for small " + mStart + "!=" + start + ", stream :" + mPBOutputStream.size() + ", total: " + segment.getTotalLength();
                if (request != null) {
                    RequestEnv.notifyOnDownloadSegmentError(request.getUrl(), "small", 1);
                }
                DoraemonLog.outLogError(TAG, errMsg);
            }
        }
        else { // 数据非法
            // A null or wrongly sized payload is reported as segment error 2 and not written, and
            // the method still returns true.
            String dataSizeStr = "null";
            if (data != null) dataSizeStr = String.valueOf(data.length);
            errMsg = "Invalid length of data for small, size = " + dataSizeStr + ", start " + start + ", end " + end;
            if (request != null) {
                RequestEnv.notifyOnDownloadSegmentError(request.getUrl(), "small", 2);
            }
            DoraemonLog.outLogError(TAG, errMsg);
        }

        // The first-segment notification depends only on start being 0, so it fires even when that
        // segment was rejected above.
        if (start == 0) {
            if (request != null) {
                RequestEnv.notifyOnDownloadFirstSegment(request.getUrl(), "small");
            }
        }

        return true;
    }

    @Override
    public boolean finishSegment(ResponseDelivery delivery, VolleyRequest<?> request, LWPFileSegment segment) {
        String errMsg = "";

        if (mInvalid) {
            errMsg = "SmallFileDLHandler request range is error!";
            deliveryException(request, "0", errMsg);
            return false;
        }

        // A null buffer means processSegment never accepted a segment, so there is nothing to
        // deliver.
        if (mPBOutputStream == null) {
            errMsg = "SmallFileDLHandler request range is error!";
            deliveryException(request, "0", errMsg);
            return false;
        }

        try {
            long start = segment.getStart();
            long end = segment.getEnd();
            byte[] data = segment.getData();
            // The last segment is appended under the same contiguity rule, but mStart is not
            // advanced. A mismatch is only logged and is caught by the total-length check below.
            if (data != null && data.length == end - start + 1) {
                if (start == mStart && mPBOutputStream.size() < segment.getTotalLength()) {
                    mPBOutputStream.write(data);
                }
                else {
                    DoraemonLog.outLogError(TAG, "Invalid offset of data");
                }
            }

            // The accumulated size must equal the total length exactly. For example, a total of
            // 5000 with 4096 bytes buffered fails here.
            int length = mPBOutputStream.size();
            if (length != segment.getTotalLength()) {
                errMsg = "SmallFileDLHandler request invalid length!";
                deliveryException(request, "0", errMsg);
                return false;
            }
            if (request != null) {
                RequestEnv.notifyOnDownloadLastSegment(request.getUrl(), "small");
            }
            // Satellite decoding is tried only when all four conditions hold. If the decoder
            // returns null, the raw buffered bytes are delivered unchanged.
            boolean usingSatelliteNetworkDecode = false;
            if (RequestNetworkService.getInstance().isSatelliteNetwork()
                    && DoraemonSwitch.isDownloadEnableWhenSatelliteNetwork()
                    && segment instanceof LWPFileSegmentExtend
                    && ((LWPFileSegmentExtend) segment).isSatelliteCompress()) {
                PooledByteBufferOutputStream satelliteDecodedData = finishSegmentWithSatelliteNetwork(delivery, request, segment);
                if (null != satelliteDecodedData) {
                    try {
                        mPBOutputStream.close();
                    } catch (Exception e) {
                        //ignore
                    }
                    mPBOutputStream = satelliteDecodedData;
                    length = mPBOutputStream.size();
                    usingSatelliteNetworkDecode = true;
                }
            }

            // Without decoding, contentSize equals length, because the check above forced length
            // to match the total.
            final int contentSize = usingSatelliteNetworkDecode ? length : segment.getTotalLength();
            // The response is posted before the cache save and the CRC check, so the caller
            // receives the data first.
            delivery.postResponse(
                request,
                VolleyResponse.<RequestInputStream>success(
                    200,
                    OutInputStream.fromPooledByteBuffer(mPBOutputStream.toByteBuffer(), contentSize),
                    contentSize,
                    null)
            );
            // The cache save, the response and the CRC check each read the same byte buffer
            // through their own stream.
            final PooledByteBufferInputStream inputStream = new PooledByteBufferInputStream(mPBOutputStream.toByteBuffer());
            getDownloadThread().start(new Runnable() {

                @Override
                public void run() {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("content-length", Long.toString(contentSize));
                    getCacheClient(request).onSaveData(request.getRequest(), inputStream, contentSize, CommonUtils.map2JSONString(headers).getBytes());
                }
            });
            checkCrc64(request, segment, new PooledByteBufferInputStream(mPBOutputStream.toByteBuffer()));
            return true;
        }
        catch (IOException e) {
            errMsg = TAG + " " + e.getMessage();
            deliveryException(request, "0", errMsg);
            return false;
        }
        finally {
            // Runs on every path, including after deliveryException has already closed the buffer.
            mPBOutputStream.close();
        }
    }

    @Override
    public void deliveryException(VolleyRequest<?> request, String code, String error) {
        // The superclass handles the request first, then the buffer is closed. A null error
        // reaches the exception handler as the text "null".
        super.deliveryException(request, code, error);
        if (mPBOutputStream != null) {
            mPBOutputStream.close();
        }
        mExceptionHandler.onExceptionHandle(code, "" + error);
    }

    @Override
    public boolean isHuge() {
        return false;
    }

    /**
     * Feeds the whole buffered body to the switch provider's satellite decoder and copies the
     * result into a fresh pooled stream. Returns null when the decoder yields nothing. Throws
     * IOException when there is no provider, which finishSegment delivers as an exception.
     */
    private PooledByteBufferOutputStream finishSegmentWithSatelliteNetwork(ResponseDelivery delivery, VolleyRequest<?> request, LWPFileSegment segment) throws IOException {
        IDoraemonSwitchProvider provider = DoraemonSwitch.getDoraemonSwitchProvider();
        PooledByteBufferInputStream in = new PooledByteBufferInputStream(mPBOutputStream.toByteBuffer());
        if (null != provider) {
            byte[] decodedData = provider.decodeFromSatellite(in);
            if (null != decodedData) {
                PooledByteBufferOutputStream decoded = PoolFactory.getInstance().getPooledByteBufferFactory().newOutputStream(65536);
                decoded.write(decodedData);
                return decoded;
            } else {
                return null;
            }
        } else {
            throw new IOException("DoraemonSwitch.getDoraemonSwitchProvider() is null");
        }
    }
}
