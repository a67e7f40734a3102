/*
 * Singleton that times each network request through its lifecycle callbacks and reports one
 * performance record per request to the STATISTICS artifact under module "request" and point
 * "performance". onRequestWait creates a RequestStatisticModel keyed by the request key in a
 * concurrent map. The triggered, launch, dispatch and start callbacks stamp elapsedRealtime values
 * onto it. Success, failure or a cache hit then sets the outcome and channel, and
 * commitRequestPerformance removes the model and sends its dimensions plus six durations taken
 * from differences between the stamps. A cancel drops the model without reporting. init must run
 * once to register the schema and connect this instance to the request poster, RequestEnv and the
 * other monitors.
 */
package com.alibaba.doraemon.impl.statistics.request;

import android.net.Uri;
import android.os.SystemClock;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.RequestEnv;
import com.alibaba.doraemon.impl.request.RequestStatisticsPoster;
import com.alibaba.doraemon.impl.request.http.dns.DnsStatistic;
import com.alibaba.doraemon.impl.request.http.okhttp.OkHttpStatistic;
import com.alibaba.doraemon.impl.request.statistics.IDispatchCallback;
import com.alibaba.doraemon.impl.request.statistics.RequestUsabilityStatistic;
import com.alibaba.doraemon.request.RequestStatisticsListener;
import com.alibaba.doraemon.statistics.Statistics;
import com.alibaba.doraemon.stats.CoreStatistic;
import com.alibaba.mtl.appmonitor.model.DimensionSet;
import com.alibaba.mtl.appmonitor.model.DimensionValueSet;
import com.alibaba.mtl.appmonitor.model.MeasureSet;
import com.alibaba.mtl.appmonitor.model.MeasureValueSet;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RequestStatistic extends RequestStatisticsListener.RequestStatisticsListenerAdapter implements IDispatchCallback {
    private static final String CHANNEL_TYPE_HTTP = "https";
    private static final String CHANNEL_TYPE_LWP = "lwp";
    private static final String CHANNEL_TYPE_OK_HTTP = "OkHttp";
    private static final String CHANNEL_TYPE_NO_AUTH = "_noauth";
    private static final String CHANNEL_TYPE_AUTH = "_auth";
    private static final String CHANNEL_CACHE = "local_cache";
    private static final String TAG_CHAIN = "_chain";
    private static final String UNKNOWN = "unknown";
    private static final String LWP_PREFIX = "lwp://";
    private static final String OK_HTTP_PREFIX = "OkHttp";
    private static final String HTTP_PREFIX = "http";
    private static final String DD_IMG_NEW_PATH = "/ddmedia";
    private static final String MODULE = "request";
    private static final String POINT = "performance";

    /**
     * A model lives here from onRequestWait until it is committed or cancelled; every later
     * callback finds its model by the same key.
     */
    private final Map<String, RequestStatisticModel> mStatisticModelMap = new ConcurrentHashMap<String, RequestStatisticModel>();

    private static final String DIMEN_HOST = "host";
    private static final String DIMEN_URL = "url";
    private static final String DIMEN_BIZ_TYPE = "biz_type";
    private static final String DIMEN_CHANNEL = "request_channel";
    private static final String DIMEN_SUCCESS = "success";
    private static final String DIMEN_ERROR_CODE = "error_code";
    private static final String DIMEN_ERROR_MSG = "error_msg";

    private static final String MEASURE_WAIT_TIME = "queue_wait_time";
    private static final String MEASURE_TRIGGER_TIME = "queue_trigger_time";
    private static final String MEASURE_LAUNCH_TIME = "queue_launch_time";
    private static final String MEASURE_SERVER_TIME = "queue_server_time";
    private static final String MEASURE_DELIVERY_TIME = "queue_delivery_time";
    private static final String MEASURE_TOTAL_TIME = "total_time";

    private RequestStatistic() {
    }

    private static volatile RequestStatistic sInstance = null;

    /**
     * Double-checked locking: the volatile field ensures a thread that skips the lock still sees a
     * fully built instance.
     */
    public static RequestStatistic getInstance() {
        if (sInstance == null) {
            synchronized (RequestStatistic.class) {
                if (sInstance == null) {
                    sInstance = new RequestStatistic();
                }
            }
        }

        return sInstance;
    }

    public void init() {
        // Registers the schema before this instance is hooked up as a listener, so the dimension
        // and measure names exist before the first commit; when the STATISTICS artifact is absent,
        // registration is skipped but the wiring still happens.
        registerRequestPerformance();
        RequestStatisticsPoster.registerStatisticsListener(this);
        RequestEnv.inject(this);
        OkHttpStatistic.getInstance().setPerformanceMonitor(new OKHttpPerformanceMonitor());
        DnsStatistic.getInstance().setDnsMonitor(new DNSMonitor());
        RequestUsabilityStatistic.getInstance().setUsabilityStatistic(new RequestUsabilityMonitor());
        CoreStatistic.getInstance().setStatistic(new CoreStatisticImpl());
    }

    @Override
    public void onRequestWait(String requestKey) {
        if (requestKey == null) {
            return;
        }

        RequestStatisticModel model = new RequestStatisticModel();
        model.url = requestKey;
        // A repeated wait for the same key replaces the earlier model and discards its stamps.
        mStatisticModelMap.put(requestKey, model);
        // startTime is the base for both the wait and total durations.
        model.startTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onRequestTriggered(String requestKey) {
        if (requestKey == null) {
            return;
        }

        RequestStatisticModel model = mStatisticModelMap.get(requestKey);
        // Without a model from onRequestWait the callback is ignored, so a request is only timed
        // if its wait was seen.
        if (model == null) {
            return;
        }
        model.startTriggerTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onRequestLaunch(String requestKey) {
        if (requestKey == null) {
            return;
        }

        RequestStatisticModel model = mStatisticModelMap.get(requestKey);
        if (model == null) {
            return;
        }

        model.startLaunchTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onDispatch(String requestKey) {
        if (requestKey == null) {
            return;
        }

        RequestStatisticModel model = mStatisticModelMap.get(requestKey);
        if (model == null) {
            return;
        }

        model.startDispatchTime = SystemClock.elapsedRealtime();
    }

    @Override
    public void onRequestStart(final String bizType, String requestKey, String tag) {
        if (requestKey == null) {
            return;
        }

        RequestStatisticModel model = mStatisticModelMap.get(requestKey);
        if (model == null) {
            return;
        }

        model.startCallServerTime = SystemClock.elapsedRealtime();
        // bizType is recorded only here, so a request that never reports its start has no biz type
        // in its report.
        model.bizType = bizType;
    }

    /**
     * Delivery gets no stamp of its own; the delivery duration runs from dispatch to endTime.
     */
    @Override
    public void onRequestDelivery(String requestKey) {

    }

    @Override
    public void onRequestSuccess(String requestKey, long transId, long time, String url, String dimensionAttr) {
        if (url == null) {
            return;
        }

        // The lookup uses url, not requestKey, and commitRequestPerformance removes by that same
        // string, so only a model stored under the url key is reported.
        RequestStatisticModel model = mStatisticModelMap.get(url);
        if (model == null) {
            model = new RequestStatisticModel();
            model.url = url;
        }

        model.endCallServerTime = SystemClock.elapsedRealtime();
        // endCallServerTime and endTime are taken back to back, so the delivery and total
        // durations share an end point.
        model.endTime = SystemClock.elapsedRealtime();
        model.success = true;
        model.channel = getChannelType(dimensionAttr, url);
        commitRequestPerformance(url);
    }

    @Override
    public void onHitCacheSuccess(String bizType, String requestKey, String tag) {
        if (requestKey == null) {
            return;
        }

        RequestStatisticModel model = mStatisticModelMap.get(requestKey);
        if (model == null) {
            return;
        }

        // A cache hit stamps only endTime; endCallServerTime is not set on this path.
        model.success = true;
        model.channel = CHANNEL_CACHE;
        model.endTime = SystemClock.elapsedRealtime();

        commitRequestPerformance(requestKey);
    }

    @Override
    public void onRequestFinish(String requestKey) {

    }

    @Override
    public void onRequestCancel(String requestKey) {
        if (requestKey == null) {
            return;
        }

        // Removing the model means a cancelled request is never reported, even if a success
        // callback arrives for it later.
        mStatisticModelMap.remove(requestKey);
    }

    @Override
    public void onRequestFailed(String requestKey, long transId, long time, String url, String dimensionAttr, String errorMsg) {
        if (url == null) {
            return;
        }

        RequestStatisticModel model = mStatisticModelMap.get(url);
        if (model == null) {
            model = new RequestStatisticModel();
            model.url = url;
        }

        model.endCallServerTime = SystemClock.elapsedRealtime();
        model.endTime = SystemClock.elapsedRealtime();
        model.success = false;
        // The error code dimension is the decimal text of transId; for example, 1500 becomes
        // "1500".
        model.errorCode = String.valueOf(transId);
        model.errorMsg = errorMsg;
        model.channel = getChannelType(dimensionAttr, url);
        commitRequestPerformance(url);
    }

    private String getChannelType(String dimensionAttr, String url) {
        String channel;
        if (dimensionAttr != null && dimensionAttr.startsWith(LWP_PREFIX)) {
            channel = CHANNEL_TYPE_LWP;
        } else if (dimensionAttr != null && dimensionAttr.startsWith(OK_HTTP_PREFIX)) {
            channel = CHANNEL_TYPE_OK_HTTP;
        } else if (url != null && url.startsWith(HTTP_PREFIX)) {
            channel = CHANNEL_TYPE_HTTP;
        } else {
            channel = UNKNOWN;
        }

        channel += (url != null && url.contains(DD_IMG_NEW_PATH)) ? CHANNEL_TYPE_AUTH : CHANNEL_TYPE_NO_AUTH;

        return (dimensionAttr != null && dimensionAttr.endsWith(TAG_CHAIN)) ? channel + TAG_CHAIN : channel;
    }

    private void registerRequestPerformance() {
        // Looked up on every call; without the artifact nothing is registered.
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }

        DimensionSet dimensionSet = DimensionSet.create();
        dimensionSet.addDimension(DIMEN_HOST);
        dimensionSet.addDimension(DIMEN_URL);
        dimensionSet.addDimension(DIMEN_BIZ_TYPE);
        dimensionSet.addDimension(DIMEN_CHANNEL);
        dimensionSet.addDimension(DIMEN_SUCCESS);
        dimensionSet.addDimension(DIMEN_ERROR_CODE);
        dimensionSet.addDimension(DIMEN_ERROR_MSG);

        MeasureSet measureSet = MeasureSet.create();
        measureSet.addMeasure(MEASURE_WAIT_TIME);
        measureSet.addMeasure(MEASURE_TRIGGER_TIME);
        measureSet.addMeasure(MEASURE_LAUNCH_TIME);
        measureSet.addMeasure(MEASURE_SERVER_TIME);
        measureSet.addMeasure(MEASURE_DELIVERY_TIME);
        measureSet.addMeasure(MEASURE_TOTAL_TIME);

        // These names must match the keys commitRequestPerformance sets, or the values have no
        // registered slot.
        statistics.register(MODULE, POINT, dimensionSet, measureSet);
    }

    private void commitRequestPerformance(String requestKey) {
        Statistics statistics = (Statistics) Doraemon.getArtifact("STATISTICS");
        if (statistics == null) {
            return;
        }

        // Removing before reporting makes sure each model is committed at most once.
        RequestStatisticModel model = mStatisticModelMap.remove(requestKey);
        if (model == null) {
            return;
        }

        DimensionValueSet dimensionValueSet = DimensionValueSet.create();
        String host = getUrlHost(model.url);
        // A null host from getUrlHost is passed through as is.
        dimensionValueSet.setValue(DIMEN_HOST, host);
        // the full url is only reported for this host
        dimensionValueSet.setValue(DIMEN_URL, "file.example".equals(host) ? model.url : UNKNOWN);
        dimensionValueSet.setValue(DIMEN_BIZ_TYPE, model.bizType);
        dimensionValueSet.setValue(DIMEN_CHANNEL, model.channel);
        dimensionValueSet.setValue(DIMEN_SUCCESS, String.valueOf(model.success));
        dimensionValueSet.setValue(DIMEN_ERROR_CODE, model.errorCode);
        dimensionValueSet.setValue(DIMEN_ERROR_MSG, model.errorMsg);

        MeasureValueSet measureValueSet = MeasureValueSet.create();
        // Example stamps wait 100, trigger 130, launch 150, dispatch 160, server 170 to 400, end
        // 410 give wait 30, trigger 20, launch 10, server 230, delivery 250 and total 310.
        measureValueSet.setValue(MEASURE_WAIT_TIME, model.startTriggerTime - model.startTime);
        measureValueSet.setValue(MEASURE_TRIGGER_TIME, model.startLaunchTime - model.startTriggerTime);
        measureValueSet.setValue(MEASURE_LAUNCH_TIME, model.startDispatchTime - model.startLaunchTime);
        measureValueSet.setValue(MEASURE_SERVER_TIME, model.endCallServerTime - model.startCallServerTime);
        measureValueSet.setValue(MEASURE_DELIVERY_TIME, model.endTime - model.startDispatchTime);
        measureValueSet.setValue(MEASURE_TOTAL_TIME, model.endTime - model.startTime);

        statistics.commit(MODULE, POINT, dimensionValueSet, measureValueSet);
    }

    private String getUrlHost(String url) {
        try {
            // A URL without a host makes getHost return null, which is returned; only a thrown
            // error falls through to "unknown".
            return Uri.parse(url).getHost();
        } catch (Throwable e) {
        }

        return UNKNOWN;
    }
}
