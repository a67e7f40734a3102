/*
 * The shared pieces of the request stack: the HTTP network (BasicNetwork over HurlStack), the
 * delivery that hands results to requests on the main thread, and the app's URL rewriter.
 */
package com.alibaba.doraemon.impl.request;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.request.UrlRewriter;

public class Volley {
    /**
     * Volatile, so that the double-checked locking in instance() hands other threads a fully built
     * object.
     */
    private static volatile Volley sInstance;
    private final BasicNetwork mNetwork;
    private final ResponseDelivery mDelivery;
    private volatile UrlRewriter mUrlRewriter;

    private Volley(Context context) {
        mNetwork = new BasicNetwork(new HurlStack(), context);
        mDelivery = new MainThreadDelivery(new Handler(Looper.getMainLooper()));
    }

    /** The one instance; context may be null once Doraemon holds one. */
    public static Volley instance(Context context) {
        if (sInstance == null) {
            synchronized (Volley.class) {
                if (sInstance == null) {
                    // Only the first call's context counts; later calls get the existing instance
                    // whatever context they pass. A null context falls back to Doraemon's.
                    sInstance = new Volley(context != null ? context : Doraemon.getContext());
                }
            }
        }
        return sInstance;
    }

    public Network network() {
        return mNetwork;
    }

    public ResponseDelivery delivery() {
        return mDelivery;
    }

    public UrlRewriter getUrlRewriter() {
        return mUrlRewriter;
    }

    public void setUrlRewriter(UrlRewriter rewriter) {
        mUrlRewriter = rewriter;
        // The rewriter is kept here and also given to the network, so both hold the same one.
        mNetwork.setUrlRewriter(rewriter);
    }

    /** Posts each result to its request on the handler's thread, in order. */
    static class MainThreadDelivery implements ResponseDelivery {
        private final Handler mHandler;

        MainThreadDelivery(Handler handler) {
            mHandler = handler;
        }

        @Override
        public void postResponse(VolleyRequest<?> request, VolleyResponse<?> response) {
            postResponse(request, response, null);
        }

        @Override
        public void postResponse(final VolleyRequest<?> request, final VolleyResponse<?> response, final Runnable runnable) {
            // The request is marked delivered on the caller's thread, before the handler runs, so
            // it counts as delivered while the post is still queued.
            request.markDelivered();
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // A response can carry a failure, and that goes to deliverError with the
                    // response's error.
                    if (response.isSuccess()) {
                        request.deliverResponse(response);
                    } else {
                        request.deliverError(response.error);
                    }
                    // The runnable runs in the same message right after delivery, so it always
                    // comes after the request got its result.
                    if (runnable != null) {
                        runnable.run();
                    }
                }
            });
        }

        @Override
        public void postError(final VolleyRequest<?> request, final VolleyError error) {
            // Unlike postResponse, this does not mark the request delivered.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    request.deliverError(error);
                }
            });
        }

        @Override
        public void postResponse(VolleyRequest<?> request, Runnable runnable) {
            // A null runnable posts nothing.
            if (runnable != null) {
                mHandler.post(runnable);
            }
        }
    }
}
