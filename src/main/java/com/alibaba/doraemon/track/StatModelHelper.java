/*
 * Finds the StatModel that a request carries as a tag.
 */
package com.alibaba.doraemon.track;

import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.request.Request;

public class StatModelHelper {
    /** The tag key of a request's StatModel. */
    public static final int TAG_STAT_MODEL = 806946857;

    public static StatModel getStatModelFromRequest(Request request) {
        Object model = request == null ? null : request.getTag(TAG_STAT_MODEL);
        return model instanceof StatModel ? (StatModel) model : null;
    }

    public static StatModel getStatModelFromRequest(VolleyRequest<?> request) {
        return request == null ? null : getStatModelFromRequest(request.getRequest());
    }
}
