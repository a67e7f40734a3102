/*
 * Serves a "content://" request from the content provider that holds it.
 */
package com.alibaba.doraemon.impl.request;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import com.alibaba.doraemon.Doraemon;

/**
 * Run on a dispatcher thread; the result or error reaches the caller only through mDelivery.
 */
public class ContentFileDispatcher implements Runnable {
    private final InputStreamRequest mRequest;
    private final ResponseDelivery mDelivery;

    public ContentFileDispatcher(InputStreamRequest request, ResponseDelivery delivery) {
        mRequest = request;
        mDelivery = delivery;
    }

    @Override
    public void run() {
        try {
            // Opened in read mode. A missing provider or file throws FileNotFoundException, and a
            // null context fails too; both reach the catch below as a VolleyError.
            AssetFileDescriptor descriptor = Doraemon.getContext().getContentResolver()
                    .openAssetFileDescriptor(Uri.parse(mRequest.getUrl()), "r");
            if (descriptor == null) {
                mDelivery.postError(mRequest, new VolleyError("no content: " + mRequest.getUrl()));
                return;
            }
            // This can be AssetFileDescriptor.UNKNOWN_LENGTH (-1). The same value is used as the
            // stream's length and as the declared length.
            long length = descriptor.getLength();
            mDelivery.postResponse(mRequest, VolleyResponse.success(200,
                    OutInputStream.fromInputStream(descriptor.createInputStream(), length), length, null));
        } catch (Exception e) {
            mDelivery.postError(mRequest, new VolleyError("ContentFileDispatcher exception", e));
        }
    }
}
