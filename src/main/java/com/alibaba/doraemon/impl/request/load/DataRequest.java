package com.alibaba.doraemon.impl.request.load;

import com.alibaba.doraemon.impl.request.VolleyRequest;
import com.alibaba.doraemon.request.Request;

/** A request that a VolleyRequest stands behind, so that a failed LWP load can go over HTTP. */
public interface DataRequest extends Request {
    VolleyRequest<?> getRealRequest();
}
