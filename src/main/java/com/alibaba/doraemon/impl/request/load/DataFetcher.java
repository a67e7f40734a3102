package com.alibaba.doraemon.impl.request.load;

import com.alibaba.doraemon.track.StatModel;

import java.util.Map;

/**
 * Loads one request's data, over LWP or the network, and reports the result to a DataCallback.
 * The setters apply before load(); cancel() stops a running load and cleanUp() releases it.
 */
public interface DataFetcher {
    void load();

    void cancel();

    void cleanUp();

    void setPerfTag(String tag);

    void setRequestHeader(Map<String, String> headers);

    void setRequestParams(Map<String, String> params);

    void setTrackModel(StatModel statModel);

    /** The segment handlers' callback under the fetchers' name. */
    interface DataCallback extends AbsDownloaderHandler.DataCallback {
    }
}
