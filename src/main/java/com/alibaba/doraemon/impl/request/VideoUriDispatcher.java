/*
 * Serves a "video:<path>" request with a JPEG thumbnail of the video's first frame.
 */
package com.alibaba.doraemon.impl.request;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import java.io.ByteArrayOutputStream;

/**
 * Builds the thumbnail on the calling thread and finishes the request by posting either the JPEG
 * bytes or an error.
 */
public class VideoUriDispatcher implements Runnable {
    private final InputStreamRequest mRequest;
    private final ResponseDelivery mDelivery;

    public VideoUriDispatcher(InputStreamRequest request, ResponseDelivery delivery) {
        mRequest = request;
        mDelivery = delivery;
    }

    @Override
    public void run() {
        // Whatever follows the "video:" prefix is the file path, so "video:/sdcard/a.mp4" gives
        // "/sdcard/a.mp4".
        String path = mRequest.getUrl().substring("video:".length());
        try {
            Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.MINI_KIND);
            // ThumbnailUtils returns null when it cannot make a frame, and that is reported as an
            // error rather than as an empty body.
            if (thumbnail == null) {
                mDelivery.postError(mRequest, new VolleyError("no video thumbnail: " + path));
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // JPEG at quality 90. The response length is the compressed byte count, not the size
            // of the bitmap.
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
            byte[] data = out.toByteArray();
            mDelivery.postResponse(mRequest, VolleyResponse.success(200, OutInputStream.fromBytes(data), data.length, null));
        } catch (Exception e) {
            mDelivery.postError(mRequest, new VolleyError("VideoUriDispatcher exception", e));
        }
    }
}
