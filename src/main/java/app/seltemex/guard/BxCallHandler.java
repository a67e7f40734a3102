/*
 * Ties one RpcRequestHandler to its own BxInterceptor and holds the retry state that
 * BxCaughtCallback writes before re-issuing the call. allow is the gate for a request: it checks
 * the per-URL switch, the shared BxLimiter pause for cacheKey, and, during a retry, whether a
 * required wua header can be built.
 */
package app.seltemex.guard;

import android.text.TextUtils;

import com.alibaba.android.dingtalkbase.rpc.RpcRequestHandler;
import com.alibaba.android.dingtalkbase.utils.TraceUtils;

import java.util.HashMap;

import app.support.ObjectChecks;
import f0.BxCallback;
import n1.ThrottleState;
import throttle.HeaderFilter;

/**
 * 风控的回调管理
 */
public final class BxCallHandler<T> implements BxCallback {
    public final RpcRequestHandler<T> rpcCall;
    public final BxInterceptor interceptor;
    public boolean useWua = false; //是否使用 wua
    public String resendInfo = ""; //重试标记信息
    public boolean retryPending = false; //是否重试
    public final ThrottleState throttle = new ThrottleState();
    public final HeaderFilter headerFilter = new HeaderFilter();

    /**
     * Not synchronized. allow stores a URL it sees for the first time as FALSE.
     */
    public final HashMap<String, Boolean> enabledByUrl = new HashMap<>();    // url  <->  是否启用

    /**
     * 是否放行本次请求
     */
    public boolean allow(String cacheKey) {
        String callUrl = rpcCall.getCallUrl();
        Boolean enabled = enabledByUrl.get(callUrl);
        // Only a URL mapped to TRUE is checked further. An unknown URL is recorded as FALSE and,
        // like a FALSE one, is let through.
        if (enabled != null) {
            if (enabled) {
                BxLimiter limiter = BxLimiter.LimiterHolder.instance;
                if (!TextUtils.isEmpty(cacheKey)) {
                    BxLimiter.LimiterEntry entry = limiter.entries.get(cacheKey);
                    if (entry != null) {
                        TraceUtils.trace("seltemex", "BxLimiter", "[BxLimiter] startTimestamp: " + entry.startTime
                                + "currTimestamp: " + System.currentTimeMillis() + "duration: " + entry.duration);
                        // The bound is inclusive: an entry made at 1000 with duration 500 still
                        // blocks at 1500 and passes at 1501.
                        if (System.currentTimeMillis() - entry.startTime <= entry.duration) {
                            // 仍在限流时间内
                            return false;
                        }
                    }
                }
                if (retryPending) {
                    return BxManager.ManagerHolder.instance.hasWua(cacheKey, resendInfo, useWua);
                }
                return true;
            }
        } else {
            enabledByUrl.put(callUrl, Boolean.FALSE);
        }
        return true;
    }

    public BxCallHandler(RpcRequestHandler<T> rpcCall) {
        ObjectChecks.checkNotNull(rpcCall);
        this.rpcCall = rpcCall;
        interceptor = new BxInterceptor(this);
    }

}
