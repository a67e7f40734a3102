/*
 * Decides whether a request's host can be rewritten, records the decision and passes the request
 * on. If the rest of the chain fails with a VolleyError and the host can be degraded, it records
 * the degradation and runs the rest of the chain once more. Both decisions are stored as a tag on
 * the underlying request and as bits in the StatModel's rewriteState.
 */
package com.alibaba.doraemon.impl.request.http.chain.interceptor;

import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.impl.request.HttpHostReWriter;
import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;
import com.alibaba.doraemon.track.StatModel;

import org.apache.http.HttpResponse;

public class RequestHostInterceptor extends BaseInterceptor {

    /**
     * One rewriter per interceptor instance answers both the rewrite and the degrade question.
     */
    private final HttpHostReWriter mHttpHostReWriter = new HttpHostReWriter();

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public NetworkResponse interceptor(VolleyRequestExt ext, HttpResponse response) throws VolleyError {
        VolleyRequest<?> request = ext.getVolleyRequest();
        boolean canHttpHostRewrite = mHttpHostReWriter.canRewrite(request.getUrl());
        StatModel statModel = ext.getStatModel();
        if (statModel != null) {
            // rewriteState is reset first so bits from an earlier pass cannot carry over.
            // Afterwards 1 means rewrite possible, 2 means degraded and 3 means both.
            statModel.rewriteState = 0;
        }
        if (canHttpHostRewrite) {
            // Without an underlying request, neither the tag nor the stat bit is set.
            if (request.getRequest() != null) {
                // tag value 1: host rewritten
                request.getRequest().setTag(539100451, 1);
                if (statModel != null) {
                    statModel.rewriteState |= 1;
                }
            }
        }

        try {
            return next(ext, response);
        } catch (VolleyError e) {
            boolean ignoreRetry = false;
            // An error that asks to skip retries blocks the degrade only when the remote switch is
            // also on.
            if (e.isIgnoreRetry() && DoraemonSwitch.remoteErrorIgnoreRetry()) {
                ignoreRetry = true;
            }
            if (mHttpHostReWriter.canDegradeHost(request.getUrl()) && request.getRequest() != null && !ignoreRetry) {
                // tag value 2: host degraded after an error
                request.getRequest().setTag(539100451, 2);
                if (statModel != null) {
                    statModel.rewriteState |= 2;
                }
                DDStringBuilder sb = DDStringBuilderProxy.getDDStringBuilder();
                sb.append("RequestHostInterceptor catch error and can degrade:");
                sb.append("[").append(ext.hashCode()).append("]");
                traceInfo(sb.toString());

                // The second attempt is not wrapped, so a second VolleyError reaches the caller
                // directly. The tag now holds 2, replacing any earlier 1.
                return next(ext, response);
            }
            // When the host cannot be degraded, the request is missing or retry is suppressed, the
            // original error is passed on unchanged.
            throw e;
        }
    }

    private static final String NAME = "RequestHostInterceptor";
}
