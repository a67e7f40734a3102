/*
 * Base callback for IDL remote calls that wires in the throttle filters, asks a BxCallHandler
 * whether each URL may be called, and hands results back on the main thread. Per-URL states in
 * context.enabledByUrl decide two things: whether extra headers are rebuilt before a call, and
 * whether the context's result handler gets the first chance at an error. The order of calls is
 * handleRequest (stores the URL), then onCallStart (records target and method), then either
 * onSuccess or caught. Subclasses only implement onLoadSuccess and onException, and both always
 * run on the main handler.
 */
package com.alibaba.android.dingtalkbase.rpc;

import android.text.TextUtils;

import com.alibaba.android.dingtalkbase.utils.TraceUtils;
import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.androidutils.HandlerUtils;
import com.selrovel.idl.client.BaseRequestHandler;
import com.selrovel.idl.service.ResultError;

import app.seltemex.guard.BxCallHandler;
import app.seltemex.guard.BxManager;

import throttle.AfterFilterProvider;
import throttle.BeforeFilterProvider;
import throttle.HeaderFilter;
import throttle.RequestAfterFilterProvider;

import app.util.MainHandler;

import appinfo.StatisticsProvider;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public abstract class RpcRequestHandler<T> extends BaseRequestHandler<T> {
    /**
     * Set by handleRequest before the allow check, so the context can read it through getCallUrl
     * during the check and in later callbacks.
     */
    protected String callUrl;

    /**
     * Captured in onCallStart so that reCall can repeat the same invocation.
     */
    public Object callTarget;
    public Method callMethod;

    public final BxCallHandler<T> context;

    public RpcRequestHandler() {
        super();
        // Filters are added before the context is built, because BxCallHandler receives this
        // handler and may add or remove filters on it.
        this.addBeforeFiler(BeforeFilterProvider.create());
        this.addAfterFiler(AfterFilterProvider.create());
        this.addRequestAfterFiler(RequestAfterFilterProvider.create());
        this.context = new BxCallHandler<T>(this);
    }

    public String getCallUrl() {
        return this.callUrl;
    }

    public abstract void onLoadSuccess(T result);

    public abstract void onException(String code, String reason, Throwable e);


    /**
     * Returns false without calling the base class when the context refuses the URL, so no call
     * starts and no success or error callback follows from here.
     */
    public boolean handleRequest(String url) {
        this.callUrl = url;
        if (!this.context.allow(url)) {
            return false;
        }
        return super.handleRequest(url);
    }

    public void onCallStart(Object instance, Method method, Object[] args, String url) {
        if (4 != Doraemon.getRunningMode()) {
            TraceUtils.trace("rpc", "rpc",
                    new StringBuilder().append("onCallStart, url=").append(url).append(", thread = ").append(Thread.currentThread().getName()).append(", code = ").append(this.hashCode()).toString());
        }

        super.onCallStart(instance, method, args, url);
        this.callTarget = instance;
        this.callMethod = method;
        // A URL seen for the first time is recorded as FALSE and gets no extra headers. Only a URL
        // whose state is TRUE has its headers rebuilt on every call.
        String currentUrl = context.rpcCall.getCallUrl();
        Boolean state = context.enabledByUrl.get(currentUrl);
        if (state != null) {
            if (state) {
                // refresh the extra headers before the call goes out
                context.rpcCall.removeBeforeFiler(context.headerFilter);
                BxManager manager = BxManager.ManagerHolder.instance;
                boolean headerFlag = context.useWua;
                // The headers come from BxManager for this URL and the context's config and flag;
                // entries with an empty key or value are skipped, and the rest overwrite equal
                // keys in filter.headers.
                for (Map.Entry<String, String> entry : manager.buildHeaders(url, context.resendInfo, headerFlag).entrySet()) {
                    if (!TextUtils.isEmpty(entry.getKey()) && !TextUtils.isEmpty(entry.getValue())) {
                        HeaderFilter filter = context.headerFilter;
                        String key = entry.getKey();
                        String value = entry.getValue();
                        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                            filter.headers.put(key, value);
                        }
                    }
                }
                context.rpcCall.addBeforeFiler(context.headerFilter);
            }
        } else {
            context.enabledByUrl.put(currentUrl, Boolean.FALSE);
        }
    }

    /**
     * Work requested on the main thread is moved to the shared three-thread executor; on any other
     * thread it runs inline. A null runnable is ignored.
     */
    public final void onInvoke(Runnable r) {
        if (r == null) {
            return;
        }
        if (HandlerUtils.isMainThread()) {
            if (4 != Doraemon.getRunningMode()) {
                TraceUtils.trace("rpc", "rpc",
                        new StringBuilder().append("onInvoke in main, switch to executor, code = ").append(this.hashCode()).toString());
            }
            RequestExecutors executors = RequestExecutors.InstanceHolder.instance;
            // A non-zero queue size means all three workers were busy, and that backlog is
            // reported as a count event before the task is queued.
            int queueSize = executors.taskQueue.size();
            if (4 != Doraemon.getRunningMode()) {
                TraceUtils.trace("rpc", "rpc",
                        new StringBuilder().append("[RequestExecutors] execute, queueSize = ").append(queueSize).toString());
            }
            if (queueSize > 0) {
                StatisticsProvider.getStatistics().commitCountEvent("rpc", "queueSize", queueSize);
            }
            executors.executor.execute(r);
            return;
        }
        r.run();
    }

    /**
     * A null error still reaches onException, with empty code and reason, so subclasses always get
     * a non-null code.
     */
    public void caughtImpl(ResultError error, Throwable t) {
        if (error != null) {
            this.onException(error.code, error.reason, t);
        } else {
            this.onException("", "", t);
        }
    }

    public void caught(ResultError error, Throwable t) {
        super.caught(error, t);
        String currentUrl = context.rpcCall.getCallUrl();
        Boolean state = context.enabledByUrl.get(currentUrl);
        if (state != null) {
            // When the URL's state is TRUE and the result handler reports the error as handled,
            // onException is never called for this call. A FALSE state, or an unhandled error,
            // falls through to handleCaught.
            if (state && context.interceptor.handleIntercept(error, context.rpcCall.getCallUrl(), t)) {
                return;
            }
        } else {
            context.enabledByUrl.put(currentUrl, Boolean.FALSE);
        }
        this.handleCaught(error, t);
    }

    /**
     * Posts to the main handler, so onException runs after caught returns and never on the network
     * thread.
     */
    public void handleCaught(final ResultError error, final Throwable t) {
        MainHandler.InstanceHolder.INSTANCE.post(new Runnable() {
            @Override
            public final void run() {
                caughtImpl(error, t);
            }
        });
    }

    @Override
    public void onSuccess(final T result) {
        super.onSuccess(result);
        MainHandler.InstanceHolder.INSTANCE.post(new Runnable() {
            @Override
            public final void run() {
                onLoadSuccess(result);
            }
        });
    }

    /**
     * Re-invokes the recorded method on the recorded target with the base handler's args. It does
     * nothing when no call was recorded or the args array is empty. Reflection failures are
     * printed and not rethrown.
     */
    public void reCall() {
        try {
            if (this.callTarget != null && this.callMethod != null && this.args != null && this.args.length > 0) {
                this.callMethod.invoke(this.callTarget, this.args);
            }
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

}
