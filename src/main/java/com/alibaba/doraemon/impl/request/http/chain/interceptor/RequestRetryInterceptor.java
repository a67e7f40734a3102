/*
 * Runs the downstream chain up to the retry policy's count, or 3 when there is no policy, and
 * sleeps between failed attempts. Before each attempt it checks for cancellation and writes the
 * attempt index and the limit into the request context. A VolleyError ends the loop early in three
 * cases: it is marked non-retryable while the remote switch is on, the request was cancelled, or
 * it is the last attempt. On the last attempt an OkHttp request gets one more try forced onto the
 * platform stack. A request flagged to ignore retries returns null instead of calling next again.
 */
package com.alibaba.doraemon.impl.request.http.chain.interceptor;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.RequestEnv;
import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.http.error.CancelError;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;
import com.alibaba.doraemon.impl.request.statistics.RequestUsabilityStatistic;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.request.RetryPolicy;
import com.alibaba.doraemon.utils.StringUtils;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class RequestRetryInterceptor extends BaseInterceptor {

    private static final String NAME = "RequestRetryInterceptor";

    private static final String MODULE_REQUEST = "general";
    private static final String POINT_FALLBACK = "okHttpFallbackSuccess";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public NetworkResponse interceptor(VolleyRequestExt request, HttpResponse httpResponse) throws VolleyError {
        NetworkResponse response = null;
        final VolleyRequest<?> volleyRequest = request.getVolleyRequest();
        RetryPolicy retryPolicy = volleyRequest.getRetryPolicy();
        // A count of zero or less skips the loop entirely, so the method returns null without
        // calling next.
        final int maxCount = retryPolicy == null ? 3 : retryPolicy.getRetryCount();

        for (int i = 0; i < maxCount; i++) {
            if (isCancel(volleyRequest)) {
                throw new CancelError();
            }

            //记录retryTimes和canRetryCount
            updateRequestRetryContext(request, maxCount, i);
            try {
                // This check runs only before a retry, so a request already flagged to ignore
                // retries, with the feature open, still makes its first call to next.
                if (i > 0 && logWhenIgnore(volleyRequest, i, volleyRequest.getUrl())) {
                    response = null;
                    break;
                }
                // A success breaks out at once; only a VolleyError leads to another pass, and
                // other exceptions propagate.
                response = next(request, httpResponse);
                break;
            } catch (VolleyError e) {
                traceRetryError(request, e, maxCount, i);
                // 错误不可重试
                if (e.isIgnoreRetry() && DoraemonSwitch.remoteErrorIgnoreRetry()) {
                    throw e;
                }

                if (isCancel(volleyRequest)) {
                    throw new CancelError();
                }

                // The last index is maxCount - 1. With maxCount 3, failures at i = 0 and i = 1 are
                // retried, and a failure at i = 2 either falls back or is rethrown.
                if (i >= maxCount - 1) {
                    /**
                     * 1.request重试已经到最后一次
                     * 2.当前网络类型为OkHttp
                     * 以上条件全部满足，则进行systemFallback
                     */
                    if ("OkHttp".equals(request.networkType)) {
                        // The fallback call runs inside the catch block, so if it fails its
                        // exception leaves the method directly, with no further tracing or retry.
                        request.forceNetworkType = "platform";
                        traceInfo("[" + request.hashCode() + "]RequestRetryInterceptor fallback: " + request);
                        response = next(request, httpResponse);

                        // This line is reached only when the fallback call returned without
                        // throwing; it counts one fallback success keyed by host.
                        alarmWhenFallbackSuccess(maxCount, i, request, e);
                        break;
                    }

                    throw e;
                }

                // 当前被取消或者有重试策略需要忽略，直接返回
                if (logWhenIgnore(volleyRequest, i, volleyRequest.getUrl())) {
                    response = null;
                    break;
                }

                // 线性退避策略
                long sleepMillis = (i + 1) * 200L;
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException interruptedException) {
                    // An interrupt is logged, the interrupt status is kept, and the request ends
                    // as cancelled without further attempts.
                    DoraemonLog.e("BasicNetwork", "InterruptedException:" + interruptedException.getMessage());
                    Thread.currentThread().interrupt();
                    throw new CancelError();
                }
            }
        }
        return response;
    }

    private void alarmWhenFallbackSuccess(int maxCount, int curCount, VolleyRequestExt request, VolleyError error) {
        Map<String, String> dimension = new HashMap<String, String>();
        dimension.put("host", getUrlHost(request.getOriginUrl()));

        RequestUsabilityStatistic.getInstance()
                .reportCount(1, MODULE_REQUEST,
                        POINT_FALLBACK, dimension, null);
    }

    /**
     * These values are overwritten on every attempt, so downstream code sees the zero-based index
     * of the current try and the total limit.
     */
    private void updateRequestRetryContext(VolleyRequestExt request, int maxCount, int curCount) {
        request.requestContext.canRetryCount = maxCount;
        request.requestContext.retryTimes = curCount;
    }

    private void traceRetryError(VolleyRequestExt request, VolleyError error, int maxCount, int curCount) {
        DDStringBuilder builder = DDStringBuilderProxy.getDDStringBuilder();
        builder.append("RequestRetryInterceptor fail:");
        builder.append(new StringBuilder().append("[").append(request.hashCode()).append("]"));
        builder.append(new StringBuilder().append("[").append(maxCount).append("]"));
        builder.append(new StringBuilder().append("[").append(curCount).append("]"));
        builder.append(new StringBuilder().append("[").append(getStatusCodeFromVolleyError(error)).append("]"));
        builder.append(new StringBuilder().append("[").append(error.toString()).append("]"));
        traceInfo(builder.toString());
    }

    private boolean isCancel(VolleyRequest<?> volleyRequest) {
        return volleyRequest.isCanceled();
    }

    private boolean ignoreRetry(VolleyRequest<?> volleyRequest) {
        // Returns true only when the global feature is open and the request is either cancelled or
        // marked to ignore retry.
        return RequestEnv.isIgnoreHttpErrorRetryWhenCancelFeatureOpen() && (isCancel(volleyRequest) || volleyRequest.isIgnoreRetry());
    }

    /**
     * Logs the skipped attempt index with the request URL and returns true when the caller should
     * stop without calling next.
     */
    private boolean logWhenIgnore(VolleyRequest<?> request, int attemptNum, String url) {
        if (ignoreRetry(request)) {
            DoraemonLog.e("BasicNetwork", StringUtils.getAppendString("ignore retry for ", String.valueOf(attemptNum), ", url = ", request.getUrl()));
            return true;
        }
        return false;
    }
}
