/*
 * Logs each stage of an OkHttp call and records stage timestamps and connection details into the
 * OkHttpMonitorModel attached to the call's request as a tag. Most callbacks follow one pattern:
 * call the superclass, log with the call's hash code as an identifier, look up the model, and, if
 * it is present, store SystemClock.elapsedRealtime in the field for that stage. The listener keeps
 * no per-call state of its own, so one instance can serve every call of a client. A call ends in
 * either callEnd or callFailed. Both hand the model to OkHttpStatistic, even when no model was
 * found.
 */
package com.alibaba.doraemon.impl.request.http.okhttp;

import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.request.http.utils.IPv6Manager;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.List;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpLog extends EventListener {

    private final static String TAG = "OkHttpStatistic";
    /**
     * A placeholder used in logs and model fields whenever a call, connection or protocol is
     * missing.
     */
    private final static String UNKNOWN = "unknown";

    /**
     * 请求失败回调
     */
    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- callFailed: " + ioe.getMessage());

        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            // Stores the exception's class name, not its message, in the model; the message goes
            // only to the log.
            model.endTime = SystemClock.elapsedRealtime();
            model.callSuccess = false;
            model.callException = ioe.getClass().getName();
        }
        // Commits whatever getMonitorModel returned, which is null for requests without a monitor
        // tag.
        OkHttpStatistic.getInstance().commit(model);
    }

    /**
     * 连接失败回调
     */
    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        // A failed attempt still records connectEndTime, protocol and address family, so the model
        // reflects the last attempted route. A later connectStart or connectEnd for another route
        // overwrites these values.
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- connectFailed:" + ioe.getMessage());

        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            model.connectEndTime = SystemClock.elapsedRealtime();
            model.protocol = protocol != null ? protocol.toString() : UNKNOWN;
            if (inetSocketAddress != null) {
                // The address family is taken from the remote address type: an Inet6Address sets
                // true, an Inet4Address sets false.
                model.isIpV6 = inetSocketAddress.getAddress() instanceof Inet6Address;
            }
        }
    }

    /**
     * dns 结束回调
     */
    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- dnsEnd:" + domainName + "  size:" + inetAddressList.size());

        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            model.dnsEndTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * 获取唯一标识
     */
    private String getConnectionUuid(Connection connection) {
        // The hash code serves only as a label to pair connectionAcquired and connectionReleased
        // lines in the log.
        if (connection == null) {
            return UNKNOWN;
        }

        return String.valueOf(connection.hashCode());
    }

    /**
     * 获取请求方法
     */
    private String getMethod(Call call) {
        if (call != null && call.request() != null) {
            return call.request().method();
        } else {
            return UNKNOWN;
        }
    }

    private OkHttpMonitorModel getMonitorModel(Call call) {
        // Request.tag(Class) returns the tag stored under OkHttpMonitorModel.class, or null when
        // the request was built without one. Each callback treats null as "record nothing".
        if (call == null || call.request() == null) {
            return null;
        }

        Request request = call.request();
        return request.tag(OkHttpMonitorModel.class);
    }

    /**
     * 获取请求 Host
     */
    private String getRequestHost(Call call) {
        if (call == null || call.request() == null || call.request().url() == null) {
            return UNKNOWN;
        }

        return call.request().url().host();
    }

    /**
     * 获取请求的唯一标识
     */
    private String getRequestUuidFromCall(Call call) {
        if (call == null || call.request() == null || call.request().url() == null) {
            return UNKNOWN;
        }

        // The long form is used only by callStart: the URL, then for example _GET_, then the call
        // hash. The other callbacks log only the same hash, so their lines can be matched to this
        // one.
        return call.request().url().toString() + "_" + call.request().method() + "_" + call.hashCode();
    }

    private String getRequestUuidFromCallSimple(Call call) {
        if (call == null) {
            return UNKNOWN;
        }

        return String.valueOf(call.hashCode());
    }

    /**
     * 请求结束
     */
    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- callEnd");

        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            model.endTime = SystemClock.elapsedRealtime();
            // Success here means only that the call finished without an exception; the HTTP status
            // that responseHeadersEnd stored in code is not checked.
            model.callSuccess = true;
        }

        OkHttpStatistic.getInstance().commit(model);
    }

    /**
     * 请求开始
     */
    @Override
    public void callStart(Call call) {
        super.callStart(call);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCall(call) + "]" + "  ---- call start");

        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            model.host = getRequestHost(call);
            model.method = getMethod(call);
            // Every stage time in this listener comes from elapsedRealtime, so differences from
            // startTime stay valid across wall-clock changes.
            model.startTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * connect 结束回调
     */
    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);

        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- connectEnd, address: " + inetSocketAddress + "protocol" + protocol);

        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            model.connectEndTime = SystemClock.elapsedRealtime();
            model.protocol = protocol != null ? protocol.toString() : UNKNOWN;
            if (inetSocketAddress != null) {
                model.isIpV6 = inetSocketAddress.getAddress() instanceof Inet6Address;
            }
        }
    }

    /**
     * connect 开始回调
     */
    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- connectStart: " + inetSocketAddress);


        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            // connectStart fires only when OkHttp opens a new socket, and that happens before
            // connectionAcquired; connectionAcquired relies on this order to tell new connections
            // from pooled ones.
            model.connectStartTime = SystemClock.elapsedRealtime();

            // 此时建立的连接为新连接
            model.connectionType = "new";

        }
    }

    /**
     * 获取连接回调
     */
    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- connectionAcquired: " + getConnectionUuid(connection));


        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            // An empty value means connectStart never ran for this call, so the connection came
            // from the pool. For example, a second request to the same host over a kept-alive
            // connection skips connectStart and is marked "reuse". TextUtils.isEmpty also treats
            // null as empty.
            if (TextUtils.isEmpty(model.connectionType)) {
                model.connectionType = "reuse";
            }
            // The protocol is read again from the acquired connection, overriding any value from
            // connectEnd. For reused connections this is the only place it is set.
            model.protocol = (connection != null && connection.protocol() != null) ? connection.protocol().toString() : UNKNOWN;
            if (connection != null) {
                // For a reused connection, this socket check is the only place isIpV6 gets set.
                Socket socket = connection.socket();
                if (socket != null) {
                    model.isIpV6 = socket.getInetAddress() instanceof Inet6Address;
                }
            }
            // Records whether the device supports IPv6, as IPv6Manager reports it, apart from
            // whether this connection used it.
            model.isIpV6Support = IPv6Manager.getInstance().isIpV6Support();
        }
    }

    /**
     * 连接释放回调
     */
    @Override
    public void connectionReleased(Call call, Connection connection) {
        // Only logs; no release time is written to the model.
        super.connectionReleased(call, connection);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- connectionReleased: " + getConnectionUuid(connection));
    }

    /**
     * dns 开始回调
     */
    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- dnsStart:" + domainName);


        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            model.dnsStartTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        // The request body byte count is logged but not stored; only the response body size goes
        // into the model.
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- requestBodyEnd:" + byteCount);

        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            model.requestBodyEndTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- requestBodyStart");

        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            // Body events fire only for requests that write a body, so for bodiless requests both
            // body time fields are left untouched.
            model.requestBodyStartTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- requestHeadersEnd");


        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            model.requestHeaderEndTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- requestHeadersStart");

        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            model.requestHeaderStartTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- responseBodyEnd");


        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            model.responseBodyEndTime = SystemClock.elapsedRealtime();
            // byteCount is the number of body bytes OkHttp reports when the body ends, e.g. 2048
            // for a 2 KB body. The field is written only if this event fires.
            model.responseBodySize = byteCount;
        }
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- responseBodyStart");


        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            model.responseBodyStartTime = SystemClock.elapsedRealtime();
        }
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- responseHeadersEnd");


        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            model.responseHeaderEndTime = SystemClock.elapsedRealtime();
            if (response != null) {
                // The status is stored whatever its value, so a 404 response still ends with
                // callSuccess true in callEnd.
                model.code = response.code();
            }
        }
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- responseHeadersStart");


        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            model.responseHeaderStartTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * 安全连接结束
     */
    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- secureConnectEnd");


        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            // Secure-connect events fire only while a new TLS connection is set up, so both secure
            // connection times stay untouched for plain HTTP and for reused connections.
            model.secureConnectionEndTime = SystemClock.elapsedRealtime();
        }
    }

    /**
     * 安全连接开始
     */
    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        DoraemonLog.outLogError(TAG, "[" + getRequestUuidFromCallSimple(call) + "]" + "  ---- secureConnectStart");


        OkHttpMonitorModel model = getMonitorModel(call);
        if (model != null) {
            model.secureConnectionStartTime = SystemClock.elapsedRealtime();
        }
    }
}
