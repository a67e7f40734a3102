/*
 * What a flow-control strategy counts a request under: its URL.
 */
package com.alibaba.doraemon.impl.request.basechain.flowcontrol;

public interface FlowControlBean {
    String getUUid();
}
