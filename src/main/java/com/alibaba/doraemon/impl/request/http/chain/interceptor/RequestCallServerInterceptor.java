/*
 * Performs the actual HTTP call inside the chain. It picks an INetWork backend (the platform
 * stack, OkHttp or SmartSpeedNetwork) from the request's forced type and global switches, and
 * records which one is used on the request. It then runs the call and passes the raw HttpResponse
 * to the next interceptor. Transport exceptions are turned into VolleyError subtypes, so callers
 * up the chain see one error type. The chosen backend is kept in a field and reused while it
 * matches the requested type, and release is called on it after each pass.
 */
package com.alibaba.doraemon.impl.request.http.chain.interceptor;

import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.impl.request.BasicNetwork;
import com.alibaba.doraemon.impl.request.NetworkError;
import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.NoConnectionError;
import com.alibaba.doraemon.impl.request.Volley;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.http.INetWork;
import com.alibaba.doraemon.impl.request.http.error.UnknownHostError;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;
import com.alibaba.doraemon.impl.request.http.okhttp.OkHttpNetwork;
import com.alibaba.doraemon.impl.request.http.okhttp.SmartSpeedNetwork;
import com.alibaba.doraemon.impl.request.http.platform.PlatformNetwork;
import com.alibaba.doraemon.track.StatModel;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.conn.ConnectTimeoutException;

public class RequestCallServerInterceptor extends BaseInterceptor {

    /**
     * This backend is shared by all calls on this interceptor instance and is replaced when a
     * different forced type is requested.
     */
    private INetWork netWork;

    @Override
    public NetworkResponse interceptor(VolleyRequestExt ext, HttpResponse response) throws VolleyError {
        StatModel statModel = ext.getStatModel();
        if (statModel != null) {
            // protocol is set before the call so it is recorded even when the call fails.
            statModel.protocol = 1;
        }
        try {
            // callServerInner runs before next, so the next interceptor always receives the fresh
            // server response, never the incoming one.
            return next(ext, callServerInner(ext));
        } finally {
            // The field is released, not a local, so this reaches the backend chosen in this pass
            // even when the call or the next interceptor throws.
            if (netWork != null) {
                netWork.release();
            }
        }
    }

    private HttpResponse callServerInner(VolleyRequestExt ext) throws VolleyError {
        // A local copy lets the catch block tell a failure inside getNetWork (still null) from one
        // thrown by the OkHttp backend.
        INetWork netWork = null;
        try {
            netWork = getNetWork(ext);
            appendNetworkType(netWork, ext);
            return netWork.performRequest(ext);
        } catch (SocketTimeoutException | ConnectTimeoutException e) {
            // Timeouts become a synthetic 408 response and malformed URLs a 400, so
            // getStatusCodeFromVolleyError reports those codes for them.
            throw new NetworkError(new NetworkResponse(408, false,
                    null, BasicNetwork.Content.ERROR_CONNECT_TIMEOUT, null));
        } catch (MalformedURLException e) {
            throw new NetworkError(new NetworkResponse(400, false,
                    null, BasicNetwork.Content.ERROR_BAD_REQUEST, null));
        } catch (UnknownHostException e) {
            // UnknownHostException is caught before its superclass IOException, so it maps to
            // UnknownHostError (status -1001) rather than NoConnectionError.
            throw new UnknownHostError(e);
        } catch (IOException e) {
            throw new NoConnectionError(e);
        } catch (Throwable t) {
            // Other throwables from an OkHttp backend, SmartSpeedNetwork included, are wrapped as
            // NoConnectionError; those from any other backend are rethrown unchanged.
            if (netWork instanceof OkHttpNetwork) {
                throw new NoConnectionError(t);
            } else {
                throw t;
            }
        }
    }

    private INetWork getNetWork(VolleyRequestExt ext) {
        // A forced "platform" always applies. A forced "OkHttp" counts only while OkHttp is
        // enabled. Anything else keeps the cached backend, or picks one by switch the first time.
        String forceNetworkType = ext.forceNetworkType;
        if ("platform".equals(forceNetworkType)) {
            if (netWork instanceof PlatformNetwork) {
                return netWork;
            }
            // A backend of the other type is released before it is replaced.
            if (netWork != null) {
                netWork.release();
            }
            netWork = new PlatformNetwork(
                    Volley.instance(null).network().getHttpStack());
        } else if ("OkHttp".equals(forceNetworkType) && DoraemonSwitch.isOkHttpEnable()) {
            if (netWork instanceof OkHttpNetwork) {
                return netWork;
            }
            if (netWork != null) {
                netWork.release();
            }
            netWork = fetchOkHttpNetwork();
        } else if (netWork == null) {
            // Without a forced type, an existing backend is kept even if the switches have changed
            // since it was created.
            netWork = DoraemonSwitch.isOkHttpEnable() ? fetchOkHttpNetwork() : new PlatformNetwork(Volley.instance(null).network().getHttpStack());
        }
        return netWork;
    }

    private OkHttpNetwork fetchOkHttpNetwork() {
        // SmartSpeedNetwork is returned as an OkHttpNetwork, so it counts as "OkHttp" in
        // appendNetworkType and passes the instanceof reuse checks above.
        if (DoraemonSwitch.smartSpeedEnable()) {
            return new SmartSpeedNetwork();
        }
        return new OkHttpNetwork();
    }

    private void appendNetworkType(INetWork netWork, VolleyRequestExt ext) {
        if (netWork instanceof OkHttpNetwork) {
            ext.networkType = "OkHttp";
        } else if (netWork instanceof PlatformNetwork) {
            ext.networkType = "platform";
        }
        updateRequestNetworkContext(ext);
    }

    private void updateRequestNetworkContext(VolleyRequestExt ext) {
        // networkTypeOrigin is written only once and keeps the first backend used for the request.
        // networkTypeFallback is overwritten on every pass with the latest forced type.
        if (TextUtils.isEmpty(ext.requestContext.networkTypeOrigin)) {
            ext.requestContext.networkTypeOrigin = ext.networkType;
        }
        ext.requestContext.networkTypeFallback = ext.forceNetworkType;
    }

    private static final String NAME = "RequestCallServerInterceptor";

    @Override
    public String getName() {
        return NAME;
    }
}
