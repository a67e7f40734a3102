/*
 * Single entry point that runs every flow-control strategy for a request, identified by its URL.
 * acquire asks the frequency strategy first and then the queue strategy, and returns the first
 * rejection without asking later strategies. checkAndApply passes the request to all strategies so
 * each can release what its acquire recorded.
 */
package com.alibaba.doraemon.impl.request.basechain.flowcontrol;

import com.alibaba.doraemon.impl.request.VolleyRequest;

import java.util.ArrayList;
import java.util.List;

public class RequestFlowController {

    private static volatile RequestFlowController         sInstance              = null;
    private final List<IFlowControlStrategy>              mFlowControlStrategies = new ArrayList<IFlowControlStrategy>();

    private RequestFlowController() {
        mFlowControlStrategies.add(new FrequencyStrategy());
        mFlowControlStrategies.add(new QueueNumStrategy());
    }

    /**
     * Double-checked locking on the volatile instance builds the strategy list only once.
     */
    public static RequestFlowController getInstance() {
        if (sInstance == null) {
            synchronized (RequestFlowController.class) {
                if (sInstance == null) {
                    sInstance = new RequestFlowController();
                }
            }
        }
        return sInstance;
    }

    public FlowControlResult acquire(final VolleyRequest<?> volleyRequest) {
        if (volleyRequest == null) {
            return null;
        }

        // The bean reads the URL each time getUUid is called instead of storing it.
        FlowControlBean flowControlBean = new FlowControlBean() {
            @Override
            public String getUUid() {
                return volleyRequest.getUrl();
            }
        };

        // When the frequency strategy rejects, the queue strategy's acquire is never called, so
        // its count is not incremented for this request.
        for (IFlowControlStrategy strategy : mFlowControlStrategies) {
            if (strategy == null) continue;
            FlowControlResult result = strategy.acquire(flowControlBean);
            if (result != null) {
                return result;
            }
        }

        return null;
    }

    public void checkAndApply(final VolleyRequest<?> volleyRequest) {
        if (volleyRequest == null) {
            return;
        }

        FlowControlBean flowControlBean = new FlowControlBean() {
            @Override
            public String getUUid() {
                return volleyRequest.getUrl();
            }
        };

        for (IFlowControlStrategy strategy : mFlowControlStrategies) {
            if (strategy == null) continue;
            strategy.checkAndApply(flowControlBean);
        }
    }
}
