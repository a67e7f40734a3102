/*
 * Carries a strategy's rejection back to the caller: which strategy rejected, whether the request
 * is stopped outright, and a byte payload; toString leaves out the payload.
 */
package com.alibaba.doraemon.impl.request.basechain.flowcontrol;

public class FlowControlResult {

    public FlowControlResult() {
    }

    public String flowControlType;

    public boolean stopRequest; //if true stop task directly.

    public byte[] payload;

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("FlowControlResult{");
        sb.append("flowControlType='").append(flowControlType).append('\'');
        sb.append(", stopRequest=").append(stopRequest);
        sb.append('}');
        return sb.toString();
    }
}
