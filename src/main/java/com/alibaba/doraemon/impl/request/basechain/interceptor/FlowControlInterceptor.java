/*
 * Gates network requests through RequestFlowController before the rest of the interceptor chain
 * runs. When the flow-control switch is off, or RequestUtil.isNetRequest rejects the URL, the
 * request passes straight to next. Otherwise the controller's result is traced when present and
 * always reported to VolleyRequestStatistic. A result with stopRequest set ends the chain with an
 * error.
 */
package com.alibaba.doraemon.impl.request.basechain.interceptor;

import com.alibaba.doraemon.DoraemonSwitch;
import com.alibaba.doraemon.impl.request.InputStreamRequest;
import com.alibaba.doraemon.impl.request.RequestUtil;
import com.alibaba.doraemon.impl.request.ResponseDelivery;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.basechain.flowcontrol.FlowControlResult;
import com.alibaba.doraemon.impl.request.basechain.flowcontrol.RequestFlowController;
import com.alibaba.doraemon.impl.request.statistics.VolleyRequestStatistic;

public class FlowControlInterceptor extends AbsBaseRequestInterceptor {
    private final static String NAME = "FlowControlInterceptor";

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void interceptor(InputStreamRequest volleyRequest, ResponseDelivery delivery) throws VolleyError {
        if (!DoraemonSwitch.requestFlowControlEnable()) {
            next(volleyRequest, delivery);
            return;
        }
        if (!RequestUtil.isNetRequest(volleyRequest.getUrl())) {
            next(volleyRequest, delivery);
            return;
        }
        FlowControlResult flowControlResult = RequestFlowController.getInstance().acquire(volleyRequest);
        // A null result means no limit applied; it is still committed to statistics below.
        if (flowControlResult != null) {
            traceInfo("FlowControlInterceptor and trigger flow control: " + flowControlResult);
        }
        VolleyRequestStatistic.getInstance().commitFlowControl(volleyRequest, flowControlResult);
        // A non-null result without stopRequest is only recorded, and the request continues down
        // the chain.
        if (flowControlResult != null && flowControlResult.stopRequest) {
            delivery.postError(volleyRequest, new VolleyError("request is flow limited"));
            return;
        }
        next(volleyRequest, delivery);
    }
}
