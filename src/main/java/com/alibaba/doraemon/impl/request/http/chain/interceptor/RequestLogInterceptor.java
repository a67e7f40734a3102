/*
 * Wraps the rest of the interceptor chain to log each request and report how it ended. interceptor
 * logs and announces the start, stamps a start time on the VolleyRequest, then calls next. A
 * returned response goes to printResponse, a CancelError to printCancel, and any other failure to
 * printError before it is rethrown. The success and failure paths read the start time back to
 * compute elapsed milliseconds, so it must be set before next runs. Each outcome is posted to both
 * RequestStatisticsPoster and RequestUsabilityStatistic, with dimensions built from the request's
 * monitor model.
 */
package com.alibaba.doraemon.impl.request.http.chain.interceptor;

import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.RequestStatisticsPoster;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.http.error.CancelError;
import com.alibaba.doraemon.impl.request.http.error.UnknownHostError;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;
import com.alibaba.doraemon.impl.request.statistics.RequestUsabilityStatistic;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;

public class RequestLogInterceptor extends BaseInterceptor {

    private static final String NAME = "RequestLogInterceptor";
    private static final String TAG_CHAIN = "_chain";

    /**
     * This module and point are used only to count cancelled requests; the ZERO pair below is used
     * for both success and failure reports.
     */
    private static final String MONITOR_MODULE = "request";
    private static final String MONITOR_POINT = "cancel_count";
    private static final String ZERO_MODULE = "general";
    private static final String ZERO_POINT = "http_performance";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public NetworkResponse interceptor(VolleyRequestExt request, HttpResponse httpResponse) throws VolleyError {
        printRequest(request);
        NetworkResponse response = null;
        try {
            // The time is set after printRequest and just before next, so the reported duration
            // covers only the downstream chain.
            request.getVolleyRequest().setStartTime(System.currentTimeMillis());
            response = next(request, httpResponse);
            printResponse(request, response);
        } catch (CancelError e) {
            printCancel(request, e);
        } catch (VolleyError e) {
            printError(request, e);
            throw e;
        } catch (Throwable t) {
            printError(request, new VolleyError(t));
            throw t;
        }
        return response;
    }

    private void printRequest(VolleyRequestExt request) {
        VolleyRequest<?> volleyRequest = request.getVolleyRequest();
        RequestStatisticsPoster.notifyRequestStart(getBizType(volleyRequest), volleyRequest.getUrl(), (String) volleyRequest.getTag());
        DDStringBuilder builder = DDStringBuilderProxy.getDDStringBuilder();
        builder.append("request start" + '[' + request.hashCode() + ']');
        builder.append(request.toString());

        traceInfo(builder.toString());
    }

    private void printResponse(VolleyRequestExt request, NetworkResponse response) {
        // A null response, such as one from a downstream skip, is neither logged nor reported as a
        // success.
        if (response == null) {
            return;
        }
        DDStringBuilder builder = DDStringBuilderProxy.getDDStringBuilder();
        builder.append("request end: ");
        builder.append("[" + request.hashCode() + "]");
        builder.append("success: " + response.isSuccess);
        builder.append("statusCode: " + response.statusCode);
        builder.append("errorCode: " + response.errorCode);

        traceInfo(builder.toString());

        VolleyRequest<?> volleyRequest = request.getVolleyRequest();
        String chainTag = getRequestTag(request);
        // Duration is the current time minus the stored start time, narrowed to int; for example,
        // a start of 1000 and a current time of 1350 give 350 ms.
        RequestStatisticsPoster.notifyResultSuccess(getBizType(volleyRequest), response.contentDownloadSize,
                (int) (System.currentTimeMillis() - volleyRequest.getStartTime()), volleyRequest.getUrl(), chainTag);

        Map<String, String> dimension = buildReportDimension(request);
        RequestUsabilityStatistic.getInstance().reportSuccess(1000,
                ZERO_MODULE, ZERO_POINT, dimension, null);
    }

    private void printCancel(VolleyRequestExt request, CancelError e) {
        DDStringBuilder builder = DDStringBuilderProxy.getDDStringBuilder();
        builder.append("request end: ");
        builder.append("[" + request.hashCode() + "]");
        builder.append("cancel");

        traceInfo(builder.toString());

        Map<String, String> dimension = buildReportDimension(request);
        RequestUsabilityStatistic.getInstance().reportCount(1, MONITOR_MODULE, MONITOR_POINT, dimension, null);
    }

    private void printError(VolleyRequestExt request, VolleyError error) {
        // statusCode starts at -1000 and keeps that value only when there is no network response
        // and the error is not an UnknownHostError.
        int statusCode = -1000;
        String errorMsg = null;
        NetworkResponse response = error.networkResponse;
        // A network response takes priority over the error type, so an UnknownHostError that
        // carries a response reports the response's status code and message, not -1001.
        if (response != null) {
            statusCode = response.statusCode;
            errorMsg = response.toErrorMsg();
        } else if (error instanceof UnknownHostError) {
            statusCode = -1001;
            errorMsg = "unknown host";
        } else {
            errorMsg = error.getLocalizedMessage();
        }

        DDStringBuilder builder = DDStringBuilderProxy.getDDStringBuilder();
        builder.append("request end and error: ");
        builder.append("[" + request.hashCode() + "[");
        builder.append("[code]: " + statusCode);
        builder.append("[errorInfo]: " + errorMsg);

        traceInfo(builder.toString());

        VolleyRequest<?> volleyRequest = request.getVolleyRequest();
        String chainTag = getRequestTag(request);
        RequestStatisticsPoster.notifyResultFailed(getBizType(volleyRequest), statusCode,
                (int) (System.currentTimeMillis() - volleyRequest.getStartTime()), volleyRequest.getUrl(), chainTag, errorMsg);

        Map<String, String> dimension = buildReportDimension(request);
        // The status code is sent in string form, for example "-1001" for an unknown host without
        // a response.
        RequestUsabilityStatistic.getInstance().reportFail(1000, ZERO_MODULE, ZERO_POINT, String.valueOf(statusCode), errorMsg, dimension, null);
    }

    /**
     * The tag is the network type origin, an underscore, the request tag, then "_chain"; origin
     * "OkHttp" with tag "im" gives "OkHttp_im_chain". String concatenation turns a null tag into
     * "null".
     */
    private String getRequestTag(VolleyRequestExt request) {
        VolleyRequest<?> volleyRequest = request.getVolleyRequest();
        return request.requestContext.networkTypeOrigin + "_" + volleyRequest.getTag() + TAG_CHAIN;
    }

    /**
     * Always returns the four keys host, isIpV6, protocol and connectionType; without a monitor
     * model the last three are "unknown". The host comes from the origin URL, which
     * RequestUrlInterceptor saves before any rewrite.
     */
    private Map<String, String> buildReportDimension(VolleyRequestExt request) {
        Map<String, String> dimension = new HashMap<String, String>();
        dimension.put("host", getUrlHost(request.getOriginUrl()));

        String connectionType = "unknown";
        if (null != request.monitorModel) {
            dimension.put("isIpV6", String.valueOf(request.monitorModel.isIpV6));
            dimension.put("protocol", request.monitorModel.protocol);
            connectionType = request.monitorModel.connectionType;
        } else {
            dimension.put("isIpV6", "unknown");
            dimension.put("protocol", "unknown");
        }
        dimension.put("connectionType", connectionType);

        return dimension;
    }
}
