/*
 * Checks that RpcRequestHandler passes results and errors to its subclass only once the main
 * looper runs. onSuccess and caught post their work there, so the recorded fields stay unchanged
 * until the Robolectric looper is idled. handleRequest is given a path before any result or error
 * is fed in.
 */
package com.alibaba.android.dingtalkbase.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selrovel.idl.service.ResultError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RpcRequestHandlerTest {
    /**
     * Keeps the last values from onLoadSuccess and onException so assertions can read them after
     * each idle.
     */
    static final class Handler extends RpcRequestHandler<String> {
        String result;
        String code;
        String reason;

        @Override
        public void onLoadSuccess(String result) {
            this.result = result;
        }

        @Override
        public void onException(String code, String reason, Throwable e) {
            this.code = code;
            this.reason = reason;
        }
    }

    @Test
    public void resultsAndErrorsReachTheSubclassOnTheMainLooper() {
        Handler handler = new Handler();
        handler.handleRequest("/r/Adaptor/DeviceI/bindAndActive");

        handler.onSuccess("ok");
        // Still null right after onSuccess, because delivery is queued on the main looper rather
        // than run inline.
        assertNull(handler.result);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("ok", handler.result);

        // A ResultError's code and reason reach onException unchanged.
        handler.caught(new ResultError("DEVICE_BOUND", "bound to another account"), null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DEVICE_BOUND", handler.code);
        assertEquals("bound to another account", handler.reason);

        // With no ResultError and only a throwable, both code and reason arrive as empty strings,
        // not null.
        handler.caught(null, new RuntimeException("socket closed"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", handler.code);
        assertEquals("", handler.reason);
    }
}
