/*
 * One flow-control rule: acquire counts a request and returns the result that stops or answers
 * it when over the limit (null lets it through); checkAndApply counts the request as finished.
 */
package com.alibaba.doraemon.impl.request.basechain.flowcontrol;

public interface IFlowControlStrategy {
    FlowControlResult acquire(FlowControlBean flowControlBean);

    void checkAndApply(FlowControlBean flowControlBean);
}
