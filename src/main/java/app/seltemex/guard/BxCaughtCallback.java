/*
 * Receives the risk component's verdict on one blocked call and decides how that call ends. A
 * RETRY verdict stores retry flags on the owning BxCallHandler and re-issues the call. A FAIL
 * verdict with the FL bit records a pause for cacheKey in the shared BxLimiter. Every other path
 * reports the original error and cause through handleCaught.
 */
package app.seltemex.guard;

import android.text.TextUtils;

import com.alibaba.android.dingtalkbase.utils.ConvertVoUtil;
import com.alibaba.android.dingtalkbase.utils.TraceUtils;
import com.alibaba.wireless.security.open.middletier.fc.FCAction;
import com.alibaba.wireless.security.open.middletier.fc.IFCActionCallback;
import com.selrovel.idl.service.ResultError;

import java.util.HashMap;

/**
 * 风控动作回调
 * 处理风控的 Caught 闭环
 */
public final class BxCaughtCallback implements IFCActionCallback {
    /**
     * Its handler is cast to BxCallHandler on every path, so this callback assumes the interceptor
     * was built by a BxCallHandler.
     */
    public final BxInterceptor interceptor;
    public final ResultError error;
    public final Throwable cause;
    public final String cacheKey;

    public BxCaughtCallback(BxInterceptor interceptor, ResultError error,
                            Throwable cause, String cacheKey) {
        this.interceptor = interceptor;
        this.error = error;
        this.cause = cause;
        this.cacheKey = cacheKey;
    }

    @Override
    public void onAction(long sessionId, FCAction.FCMainAction mainAction, long subAction, HashMap map) {
        TraceUtils.trace("seltemex", "BxCaughtHandler", interceptor.handler == null ? "" : ((BxCallHandler<?>) interceptor.handler).rpcCall.getCallUrl() + "Bx Handler Caught onAction...sessionId:" + sessionId + "mainAction:" + (mainAction != null ? mainAction.toString() : "null") + "subAction:" + subAction);
        // A null action cannot be switched on, so the call ends with its original error.
        if (mainAction == null) {
            ((BxCallHandler<?>) interceptor.handler).rpcCall.handleCaught(error, cause);
            return;
        }
        switch (mainAction) {//风控事件
            case RETRY: {
                // The post-increment compares the old count. With retryCount starting at 0, counts
                // 0, 1 and 2 retry, and the fourth RETRY verdict (count 3) ends the call with the
                // original error. The count belongs to the handler, so it caps retries for that
                // handler rather than for each block.
                if (interceptor.retryCount++ >= 3) {
                    // 超过最大重试次数结束重试流程，调用原异常逻辑
                    ((BxCallHandler<?>) interceptor.handler).rpcCall.handleCaught(error, cause);
                    return;
                }
                // 获取风控提供的重试所需参数
                String resend = map != null && map.get("x-bx-resend") instanceof String ? (String) map.get("x-bx-resend") : "";
                // When the LOGIN bit is set, no retry is made, and the break leads to handleCaught
                // below.
                if ((FCAction.FCSubAction.LOGIN.getValue() & subAction) > 0) {
                    break;
                }
                boolean useWua = false;
                String resendInfo = "";
                Object[] args;
                // The WUA bit of subAction decides whether the retry asks for a wua factor.
                if ((FCAction.FCSubAction.WUA.getValue() & subAction) > 0) {
                    args = new Object[]{Boolean.TRUE, resend};
                } else {
                    args = new Object[]{Boolean.FALSE, resend};
                }
                try {
                    useWua = (Boolean) args[0];
                    resendInfo = (String) args[1];
                } catch (Exception e) {
                    TraceUtils.trace("seltemex", "BxCaughtHandler", "Retry args capture fail..." + e.getMessage());
                }
                // 使用风控信息重试
                BxCallHandler<?> currHandler = (BxCallHandler<?>) interceptor.handler;
                currHandler.useWua = useWua;
                currHandler.resendInfo = resendInfo;
                currHandler.retryPending = true;
                currHandler.rpcCall.reCall();
                return;
            }
            case FAIL: {
                if ((FCAction.FCSubAction.FL.getValue() & subAction) > 0) {
                    long sleepTime = 0;//单位：ms
                    // bx-sleep must already be a Long holding milliseconds; any other type leaves
                    // sleepTime at 0, and nothing is recorded.
                    if (map != null && map.get("bx-sleep") instanceof Long) {
                        sleepTime = ConvertVoUtil.convertLong((Long) map.get("bx-sleep"));
                    }
                    BxLimiter limiter = BxLimiter.LimiterHolder.instance;
                    // For example, bx-sleep 5000 stored at time T keeps allow returning false for
                    // cacheKey until T + 5000 ms.
                    if (!TextUtils.isEmpty(cacheKey) && sleepTime > 0) {
                        // 记录限流的 key 和暂停时间
                        limiter.entries.put(cacheKey, new BxLimiter.LimiterEntry(System.currentTimeMillis(), sleepTime));
                    }
                }
                break;
            }
            default:
                break;
        }
        ((BxCallHandler<?>) interceptor.handler).rpcCall.handleCaught(error, cause);
    }

    @Override
    public void onPreAction(long sessionId, boolean hasUI) {
        TraceUtils.trace("seltemex", "BxCaughtHandler", interceptor.handler == null ? "" : ((BxCallHandler<?>) interceptor.handler).rpcCall.getCallUrl() + "Bx Handler Caught onPreAction...sessionId:" + sessionId + "hasUi:" + hasUI);
    }
}
