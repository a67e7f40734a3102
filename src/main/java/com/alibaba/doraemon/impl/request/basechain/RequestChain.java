/*
 * Starts requests through a fixed chain of interceptors and wraps the caller's delivery so that
 * every result also updates flow control, clears the request's lwp record and commits timing
 * statistics. beginRequest stamps the start time, then hands the request to the first interceptor
 * with a ChainResponseDelivery around the original delivery. The interceptors linked in the
 * constructor decide how the request proceeds from there. The start time set in beginRequest is
 * what commit later subtracts from, so a request must enter through beginRequest for the reported
 * duration to mean anything.
 */
package com.alibaba.doraemon.impl.request.basechain;

import android.os.SystemClock;

import com.alibaba.doraemon.DoraemonLog;
import com.alibaba.doraemon.impl.request.InputStreamRequest;
import com.alibaba.doraemon.impl.request.ResponseDelivery;
import com.alibaba.doraemon.impl.request.VolleyError;
import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.impl.request.VolleyResponse;
import com.alibaba.doraemon.impl.request.basechain.flowcontrol.RequestFlowController;
import com.alibaba.doraemon.impl.request.basechain.interceptor.AbsBaseRequestInterceptor;
import com.alibaba.doraemon.impl.request.basechain.interceptor.CacheInterceptor;
import com.alibaba.doraemon.impl.request.basechain.interceptor.ChannelDispatcherInterceptor;
import com.alibaba.doraemon.impl.request.basechain.interceptor.FlowControlInterceptor;
import com.alibaba.doraemon.impl.request.lwp.AuthCareController;
import com.alibaba.doraemon.impl.request.statistics.VolleyRequestStatistic;

public class RequestChain {
    
    private final IRequestInterceptor mBeginInterceptor;
    
    /**
     * Links the chain as cache, then flow control, then channel dispatch.
     */
    public RequestChain() {
        IRequestInterceptor cacheInterceptor = new CacheInterceptor();
        IRequestInterceptor channelDispatcherInterceptor = new ChannelDispatcherInterceptor();
        FlowControlInterceptor flowControlInterceptor = new FlowControlInterceptor();

        ((AbsBaseRequestInterceptor)cacheInterceptor).setNext(flowControlInterceptor);
        flowControlInterceptor.setNext(channelDispatcherInterceptor);
        
        mBeginInterceptor = cacheInterceptor;
    }
    
    public void beginRequest(InputStreamRequest request, ResponseDelivery responseDelivery) {
        DoraemonLog.outLogError("", "beginRequest with unify chain");
        // Must run before the chain starts, because commit measures elapsed time from this value.
        request.setRequestStartTime(SystemClock.elapsedRealtime());
        try {
            mBeginInterceptor.interceptor(request, new ChainResponseDelivery(responseDelivery));
        } catch (VolleyError e) {
            // A VolleyError thrown out of the chain is posted to the caller's own delivery, not
            // the wrapper, so flow control, record removal and statistics are not run for it.
            responseDelivery.postError(request, e);
        }
    }
    
    /**
     * Used for every chain result: each post forwards to the original delivery first, then runs
     * checkAndApply, removes the lwp record and commits statistics, in that order.
     */
    public static class ChainResponseDelivery implements ResponseDelivery {

        private final ResponseDelivery originDelivery;
        
        public ChainResponseDelivery(ResponseDelivery originDelivery) {
            super();
            this.originDelivery = originDelivery;
        }
        
        /**
         * Skips statistics for a null request or one whose channel is UNKNOWN; otherwise it
         * reports the elapsed time, e.g. a start at 1000 ms and a finish at 1250 ms gives 250 ms.
         */
        private void commit(VolleyRequest<?> request, VolleyResponse<?> response, VolleyError error) {
            if (null == request) {
                return;
            }

            RequestChannel channel = request.getRequestChannel();
            if (RequestChannel.UNKNOWN == channel) {
                return;
            }
            
            VolleyRequestStatistic.getInstance().commitRequestResult(request, response, error, SystemClock.elapsedRealtime() - request.getRequestStartTime());
        }

        @Override
        public void postResponse(VolleyRequest<?> request, VolleyResponse<?> response) {
            originDelivery.postResponse(request, response);
            
            RequestFlowController.getInstance().checkAndApply(request);
            AuthCareController.getInstance().removeLwpRequestRecord(request);
            
            commit(request, response, null);
        }

        @Override
        public void postResponse(VolleyRequest<?> request, VolleyResponse<?> response, Runnable runnable) {
            originDelivery.postResponse(request, response, runnable);
            
            RequestFlowController.getInstance().checkAndApply(request);
            AuthCareController.getInstance().removeLwpRequestRecord(request);
            
            commit(request, response, null);
        }

        @Override
        public void postError(VolleyRequest<?> request, VolleyError error) {
            originDelivery.postError(request, error);
            
            RequestFlowController.getInstance().checkAndApply(request);
            AuthCareController.getInstance().removeLwpRequestRecord(request);
            
            commit(request, null, error);
        }

        @Override
        public void postResponse(VolleyRequest<?> request, Runnable runnable) {
            originDelivery.postResponse(request, runnable);
            
            RequestFlowController.getInstance().checkAndApply(request);
            AuthCareController.getInstance().removeLwpRequestRecord(request);
            
            commit(request, null, null);
        }
        
    }
}
