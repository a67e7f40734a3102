/*
 * Serves a request for a local file ("file:", "file://" or a plain path) from the file.
 */
package com.alibaba.doraemon.impl.request;

import android.net.Uri;

import java.io.File;

/**
 * Runs a local-file request to its end on the calling thread and finishes it by posting either a
 * response or an error to the delivery.
 */
public class LocalFileDispatcher implements Runnable {
    private final InputStreamRequest mRequest;
    private final ResponseDelivery mDelivery;

    public LocalFileDispatcher(InputStreamRequest request, ResponseDelivery delivery) {
        mRequest = request;
        mDelivery = delivery;
    }

    @Override
    public void run() {
        String url = mRequest.getUrl();
        String path = url.startsWith("file:") ? Uri.parse(url).getPath() : url;
        try {
            OutInputStream stream = OutInputStream.fromLocalFile(path == null ? null : new File(path));
            if (stream == null) {
                mDelivery.postError(mRequest, new VolleyError("no such file: " + path));
                return;
            }
            // Status 200, the file's length and no headers.
            mDelivery.postResponse(mRequest, VolleyResponse.success(200, stream, stream.length(), null));
        } catch (Exception e) {
            mDelivery.postError(mRequest, new VolleyError("LocalFileDispatcher exception", e));
        }
    }
}
