/*
 * Serves a "data:" URI request (data:[type][;base64],payload) from the URI itself.
 */
package com.alibaba.doraemon.impl.request;

import android.net.Uri;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

public class DataUriDispatcher implements Runnable {
    private final InputStreamRequest mRequest;
    private final ResponseDelivery mDelivery;

    public DataUriDispatcher(InputStreamRequest request, ResponseDelivery delivery) {
        mRequest = request;
        mDelivery = delivery;
    }

    @Override
    public void run() {
        String url = mRequest.getUrl();
        // Only the first comma splits the URI, so later commas stay in the payload. For
        // "data:,A%20B" the meta is empty and the payload decodes to "A B", 3 bytes.
        int comma = url.indexOf(',');
        if (comma < 0) {
            mDelivery.postError(mRequest, new VolleyError("invalid data uri"));
            return;
        }
        // Assumes the URL starts with "data:"; meta is the type and its parameters before the
        // comma.
        String meta = url.substring("data:".length(), comma);
        String payload = url.substring(comma + 1);
        try {
            byte[] data;
            // ";base64" is recognised only as the last parameter. It is stripped so that the
            // Content-Type header does not carry it.
            if (meta.endsWith(";base64")) {
                meta = meta.substring(0, meta.length() - ";base64".length());
                data = Base64.decode(payload, Base64.DEFAULT);
            } else {
                data = Uri.decode(payload).getBytes(StandardCharsets.UTF_8);
            }
            HashMap<String, String> headers = new HashMap<String, String>();
            // An empty type falls back to the data URI default type.
            headers.put("Content-Type", meta.isEmpty() ? "text/plain;charset=US-ASCII" : meta);
            mDelivery.postResponse(mRequest, VolleyResponse.success(200, OutInputStream.fromBytes(data), data.length, headers));
        } catch (IllegalArgumentException e) {
            mDelivery.postError(mRequest, new VolleyError("invalid data uri", e));
        }
    }
}
