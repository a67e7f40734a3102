/*
 * The queue that runs requests: starts, merges, delivers, cancels, and pauses or resumes them by
 * group.
 */
package com.alibaba.doraemon.request;

public interface AbsRequestQueue<T> {
    void execute(T request);

    void deliverFinsh(T request);

    void launch(T request);

    void onRequestFinished(T request);

    void cancelRequest(T request);

    void cancelRequestsInGroup(String group, boolean isInterupt);

    void pauseRequestInGroup(String group);

    void resumeRequestsInGroup(String group);

    void addRequest2Group(T request, String group);

    void removeRequestFromGroup(T request, String group);
}
