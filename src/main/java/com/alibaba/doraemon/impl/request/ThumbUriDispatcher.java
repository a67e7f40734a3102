/*
 * Serves a local-image request as a Runnable. The URL is split into an image path and a MediaStore
 * image id. A cached body is returned when one exists and, under a switch, is still current by its
 * last-modify date. Otherwise the dispatcher streams the MediaStore thumbnail file, or falls back
 * to the original image opened as a file path or content URI. Response headers tell the consumer
 * whether to save the bitmap to cache, the known last-modify date, and for PNGs whether the image
 * is ADAM7 with a size class. ThumbUrlCache supplies thumbnail paths and date info, and any
 * exception becomes a posted VolleyError.
 */
package com.alibaba.doraemon.impl.request;

import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.image.utils.ImageFormat;
import com.alibaba.doraemon.image.utils.ImageFormatChecker;
import com.alibaba.doraemon.image.utils.MediaStoreUtils;
import com.alibaba.doraemon.request.CacheClient;
import com.alibaba.doraemon.request.RequestInputStream;
import com.alibaba.doraemon.request.Response;
import com.alibaba.doraemon.track.StatModel;
import com.alibaba.doraemon.track.StatModelHelper;

import app.file.FileUtils2;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;

public class ThumbUriDispatcher implements Runnable {

    private final ResponseDelivery mDelivery;

    private final VolleyRequest<RequestInputStream> mRequest;

    private StatModel mStatModel;

    /**
     * The value of this header is "false" on a cache hit and "true" when the image is read from
     * disk or a content URI.
     */
    public static final String TAG_LAST_MODIFY_DATE = "lastModifyDate";

    public static final String TAG_SAVE_BITMAP_TO_CACHE = "save-bitmap-to-cache";

    /**
     * If the request carries a stat model, it is stamped with the dispatch time and fixed hitFrom
     * and protocol values.
     */
    public ThumbUriDispatcher(VolleyRequest<RequestInputStream> request, ResponseDelivery delivery) {
        mRequest = request;
        mDelivery = delivery;
        mStatModel = StatModelHelper.getStatModelFromRequest(mRequest);
        if (mStatModel != null) {
            mStatModel.dispatcherTimeStamp = System.currentTimeMillis();
            mStatModel.hitFrom = 4;
            mStatModel.protocol = 6;
        }
    }


    @Override
    public void run() {
        InputStream inputStream = null;
        try {
            final String url = mRequest.getUrl();
            String imgPath = null;
            long localImageId = 0L;
            // For example, with a 6-character prefix followed by /sdcard/a.jpg:42, imgPath becomes
            // /sdcard/a.jpg and the id becomes 42. A non-numeric id leaves it at 0.
            int colonIndex = url.lastIndexOf(":");
            // url form: <6-char prefix><path>:<imageId>
            if (colonIndex > 5) {
                imgPath = url.substring(6, colonIndex);
                try {
                    localImageId = Long.parseLong(url.substring(colonIndex + 1));
                }
                catch (NumberFormatException ie) {
                    localImageId = 0L;
                }
            }
            Response response = null;
            CacheClient cacheClient = mRequest.getCacheClient();
            // After the error is posted, the request is not handled any further.
            if (cacheClient == null) {
                mDelivery.postError(mRequest, new VolleyError(url + " cacheClient is null"));
                return;
            }
            boolean hasCache = cacheClient != null && (response = cacheClient.onReadData(mRequest.getRequest())) != null;
            HashMap<String, String> headers = new HashMap<String, String>();

            // With this switch, a hit also requires a non-empty response body.
            if (DoraemonSwitch.thumbUriCacheOpt()) {
                hasCache = response != null && response.getResponseBody() != null && response.getResponseBody().length() > 0;
            }

            // With the validity switch, a hit must also pass isValidCache, which compares the
            // cached "ld" header with the in-memory date.
            if (DoraemonSwitch.isThumbUriCacheValidOpt() ? hasCache && isValidCache(localImageId, response) : hasCache) {
                headers.put(TAG_SAVE_BITMAP_TO_CACHE, Boolean.FALSE.toString());

                if (mStatModel != null) {
                    mStatModel.tag = "s";
                }

                mDelivery.postResponse(mRequest, VolleyResponse.<RequestInputStream>success(200, response.getResponseBody(), response.dataLength(), headers));
                return;
            }
            if (response != null) {
                FileUtils2.closeQuietly(response.getResponseBody());
            }

            headers.put(TAG_SAVE_BITMAP_TO_CACHE, Boolean.TRUE.toString());

            if (DoraemonSwitch.isThumbUriCacheValidOpt()) {
                // The header is added only when a positive date is known in memory for this id.
                long lastModifyDate = ThumbUrlCache.getInstance().getThumbUriDateInfo(localImageId);
                if (lastModifyDate > 0) {
                    headers.put(TAG_LAST_MODIFY_DATE, ThumbUriUtil.addParametersToJson(null, lastModifyDate));
                }
            }

            if (mStatModel != null) {
                mStatModel.tag = "f";
            }

            File imgFile = null;

            // getThumbUrl may return an empty string when the id has no thumbnail, and isEmpty
            // treats that the same as null.
            String thumbnailPath = getThumbUrl(localImageId);
            if (!TextUtils.isEmpty(thumbnailPath)) {
                imgFile = new File(thumbnailPath);
            }

            boolean isContentUri = MediaStoreUtils.isContentUri(imgPath);

            // Without an existing thumbnail file, the original image is used. Content URIs are
            // opened as a stream, and everything else as a file.
            if (imgFile == null || !imgFile.exists()) {
                if (isContentUri) {
                    Uri uri = Uri.parse(imgPath);
                    inputStream = new UriInputStreamAdapter(uri).open();
                }
                else {
                    imgFile = new File(imgPath);
                }

                BitmapFactory.Options opts = new BitmapFactory.Options();
                ImageFormat imageFormat = null;
                if (inputStream != null) {
                    imageFormat = ImageFormatChecker.getImageFormat(inputStream);

                    // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
                    // The stream is reset only when it supports mark, so the bytes can be read
                    // again for the response.
                    if (inputStream.markSupported()) inputStream.reset();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(inputStream, null, opts);
                    if (inputStream.markSupported()) inputStream.reset();
                }
                else {
                    imageFormat = ImageFormatChecker.getImageFormat(imgPath);
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFile(imgPath, opts);
                }

                if (mStatModel != null) {
                    mStatModel.imgFormat = imageFormat != null ? imageFormat.name() : ImageFormat.UNKNOWN.name();
                    mStatModel.imgHeight = opts.outHeight;
                    mStatModel.imgWidth = opts.outWidth;
                }
                if (imageFormat == ImageFormat.PNG) {
                    boolean isADAM7Png = ImageFormatChecker.isADAM7Png(imgPath);
                    if (isADAM7Png) {
                        if (mStatModel != null) {
                            mStatModel.imgFormat = "ADAM7Png";
                        }
                        headers.put("is_adam7_png", String.valueOf(true));
                        // The size is estimated at 4 bytes per pixel. For example, 8000×8000 gives
                        // 256,000,000, which is above 104,857,600 but below 262,144,000, so the
                        // image is classed "local_size_big".
                        int size = 4 * opts.outWidth * opts.outHeight;
                        if (size > 250 * 1024 * 1024) {
                            headers.put("local_img_size_type", "local_size_super_big");
                        }
                        else if (size > 100 * 1024 * 1024) {
                            headers.put("local_img_size_type", "local_size_big");
                        }
                    }
                    else {
                        headers.put("is_adam7_png", String.valueOf(false));
                    }
                }
            }

            if (inputStream == null) {
                // When the thumbnail exists, imgFile is that file and no PNG headers are set. A
                // null file is reported with length 0.
                mDelivery.postResponse(mRequest, VolleyResponse.<RequestInputStream>success(200, OutInputStream.fromLocalFile(imgFile), imgFile == null ? 0L : imgFile.length(), headers));
            }
            else {
                // The stream's available() count serves as both the stream length and the response
                // length.
                mDelivery.postResponse(mRequest, VolleyResponse.<RequestInputStream>success(200, OutInputStream.fromInputStream(inputStream, inputStream.available()), inputStream.available(), headers));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (Exception ignored) {
                }
            }
            mDelivery.postError(mRequest, new VolleyError("ThumbUriDispatcher exception", e));
        }
    }

    /**
     * 根据LocalImageId查询缩略图图片
     */

    private String getThumbUrl(long localImageId) {
        // Misses are remembered as an empty string, so a later call returns "" without querying
        // MediaStore again. A failed query leaves the cursor null and is cached the same way.
        String url = ThumbUrlCache.getInstance().get(localImageId);
        if (url == null) {
            Cursor cursor = null;
            try {
                String[] projection = {MediaStore.Images.Thumbnails.DATA};
                cursor = Doraemon.getContext().getContentResolver().query(
                    MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                    projection,
                    MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
                    new String[]{String.valueOf(localImageId)}, null);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    url = cursor.getString(0);
                }
            }
            finally {
                // 用一个空字符串标记已经取过，不再重新取
                ThumbUrlCache.getInstance().put(localImageId, url == null ? "" : url);
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return url;
    }

    private boolean isValidCache(long localImageId, Response response) {
        // A cache entry counts as valid only for a positive image id whose response carries a
        // positive "ld" header.
        if (response == null || localImageId <= 0L) {
            return false;
        }
        try {
            String lastModifyDateStr = response.getResponseHeader("ld");
            if (TextUtils.isEmpty(lastModifyDateStr)) {
                DoraemonLog.outLogError("ThumbUri", localImageId + "response is null");
                return false;
            }
            long lastModifyDate = Long.parseLong(lastModifyDateStr);
            if (lastModifyDate > 0) {
                long LastModifyDateInMemory = ThumbUrlCache.getInstance().getThumbUriDateInfo(localImageId);

                // The entry is valid when the dates match or when memory holds no date (0). Any
                // other date means the image changed.
                if (LastModifyDateInMemory == lastModifyDate || LastModifyDateInMemory == 0) {
                    return true;
                }
            }
            else {
                // A non-positive stored date is handed to ThumbUriUtil.registerOrCommit and the
                // cache is rejected. Parse failures are logged and also rejected.
                ThumbUriUtil.registerOrCommit(localImageId);
            }
        }
        catch (Exception e) {
            DoraemonLog.outLogError("ThumbUri", localImageId + " isValidCache failed:" + Log.getStackTraceString(e));
        }
        return false;
    }
}
