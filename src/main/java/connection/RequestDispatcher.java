/*
 * Routes outgoing requests and registrations to the live channel's connection when one exists, and
 * otherwise keeps them in static holding lists. dispatch stamps the request with its retry flag
 * and callback, then either queues it in pendingRequests under pendingLock or applies the current
 * connection to it. addListener makes the same split using the listeners list. registerHandler
 * writes into PushDispatcher's pattern and path tables. All state is static, so one channel is
 * shared across the process.
 */
package connection;

import android.os.SystemClock;
import android.text.TextUtils;

import app.attributes.AttributeKeys;
import app.deviceinfo.DeviceInfo;
import app.headers.RequestHeaderSource;
import app.lwp.support.LwpFeatureConfig;
import app.lwp.support.RequestInterceptor;
import com.alibaba.doraemon.Doraemon;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;
import connection2.ChannelHolder;
import connection2.ConnectionHolder;
import push.PushDispatcher;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Pattern;

public final class RequestDispatcher {
    public static volatile ChannelHolder channel;
    public static final ArrayList<Request> pendingRequests = new ArrayList();
    public static final ReentrantLock pendingLock = new ReentrantLock();

    public static final CopyOnWriteArrayList<RequestInterceptor> listeners = new CopyOnWriteArrayList();
    public static final CopyOnWriteArrayList handlers = new CopyOnWriteArrayList();

    /**
     * A null request is ignored. Otherwise retry is stored under the retry attribute, and a
     * null callback leaves any callback already set on the request in place.
     */
    public static void dispatch(Request request, ResponseCallback<Response> responseCallback, boolean retry) {
        if (request != null) {
            request.slotFor(AttributeKeys.retry).set(retry);
            if (responseCallback != null) {
                request.handler = (ResponseCallback)responseCallback;
            }

            long currentTime = SystemClock.elapsedRealtime();
            String lwpDir = DeviceInfo.lwpDirPath;
            if (Doraemon.isMainProcess()) {
                Boolean routeSaveOpt = LwpFeatureConfig.routeSaveOptEnabled;
            }
            if (channel == null) {
                // requests sent before a channel exists are queued under the lock
                try {
                    // pendingRequests is a plain ArrayList, so every access to it has to hold
                    // pendingLock.
                    pendingLock.lock();
                    if (channel == null) {
                        pendingRequests.add(request);
                    }
                } finally {
                    pendingLock.unlock();
                }
            } else {
                // channel is volatile, so this reads one published value; a channel whose
                // connection is still null leaves the request untouched.
                RequestHeaderSource connection = ((ConnectionHolder) channel).connection;
                if (connection != null) {
                    connection.applyTo(request);
                }
            }
        }
    }

    /**
     * Both tables get the same handler: patternHandlers keyed by the path compiled as a regex, and
     * pathHandlers keyed by the literal path. An invalid regex throws PatternSyntaxException
     * before either put. Registering a path twice replaces the pathHandlers entry but adds a
     * second patternHandlers entry, because Pattern does not override equals.
     */
    public static void registerHandler(String path, ResponseHandler<Request, Response> handler) {
        ConcurrentHashMap patternHandlers = PushDispatcher.patternHandlers;
        if (!TextUtils.isEmpty(path) && handler != null) {
            PushDispatcher.patternHandlers.put(Pattern.compile(path), handler);
            PushDispatcher.exactHandlers.put(path, handler);
        }
    }

    /**
     * A null interceptor is dropped. Before a channel exists, interceptors go into listeners;
     * after that they are added straight to the connection's handlers list.
     */
    public static void addListener(RequestInterceptor requestInterceptor) {
        if (requestInterceptor != null) {
            if (channel == null) {
                listeners.add(requestInterceptor);
            } else {
                RequestHeaderSource connection = ((ConnectionHolder) channel).connection;
                if (connection != null) {
                    connection.getHandlers().add(requestInterceptor);
                }
            }

        }
    }
}
