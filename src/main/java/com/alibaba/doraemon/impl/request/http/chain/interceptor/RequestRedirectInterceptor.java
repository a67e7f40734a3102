/*
 * Catches a RedirectError from the downstream chain and calls next once more. Before that call it
 * sets the redirect URL on the VolleyRequest and logs the hop. mDirectCount is an instance field
 * that grows by one for each redirect handled. Once it reaches MAX_COUNT, a further redirect fails
 * with a VolleyError.
 */
package com.alibaba.doraemon.impl.request.http.chain.interceptor;

import com.alibaba.doraemon.impl.request.NetworkResponse;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.http.error.RedirectError;
import com.alibaba.doraemon.impl.request.http.model.VolleyRequestExt;
import com.alibaba.doraemon.performance.DDStringBuilder;
import com.alibaba.doraemon.performance.DDStringBuilderProxy;

import org.apache.http.HttpResponse;

public class RequestRedirectInterceptor extends BaseInterceptor {

    private static final String NAME = "RequestRedirectInterceptor";
    private static final int MAX_COUNT = 1;
    private int mDirectCount = 0;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public NetworkResponse interceptor(VolleyRequestExt request, HttpResponse httpResponse) throws VolleyError {
        NetworkResponse response = null;
        try {
            response = next(request, httpResponse);
        } catch (RedirectError error) {
            // With MAX_COUNT at 1, the first redirect is followed and the next one raises an
            // error. A RedirectError thrown by the repeated call itself is not caught here and
            // leaves the method.
            if (mDirectCount >= MAX_COUNT) {
                throw new VolleyError("redirect too many times");
            }

            final String redirectUrl = error.getRedirectUrl();
            request.getVolleyRequest().setRedirectUrl(redirectUrl);

            DDStringBuilder builder = DDStringBuilderProxy.getDDStringBuilder();
            builder.append(NAME);
            builder.append("[" + request.hashCode() + "]");
            builder.append("callServerUrl: ");
            builder.append(request.getCallServerUrl());
            builder.append("redirectUrl: ");
            builder.append(redirectUrl);
            traceInfo(builder.toString());
            mDirectCount++;

            response = next(request, httpResponse);
        }
        return response;
    }
}
