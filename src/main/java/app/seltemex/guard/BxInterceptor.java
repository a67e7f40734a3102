/*
 * Decides whether a failed call is handed to the risk component and, if so, starts that handling
 * with a BxCaughtCallback that later re-issues or fails the call. A true result means that
 * callback now owns the error; false means the caller keeps it.
 */
package app.seltemex.guard;

import android.text.TextUtils;

import com.alibaba.android.dingtalkbase.utils.TraceUtils;
import com.alibaba.wireless.security.open.SecException;
import com.alibaba.wireless.security.open.middletier.fc.IFCComponent;
import com.selrovel.idl.service.ResultError;

import f0.BxCallback;

/**
 * 风控拦截器
 * 识别被 X5 网关拦截的错误，并交给风控组件处理
 */
public final class BxInterceptor {
    /**
     * BxCaughtCallback increments this on each RETRY verdict and uses it to cap retries at three
     * for this handler.
     */
    public int retryCount = 0;
    public final BxCallback handler;

    public BxInterceptor(BxCallback handler) {
        this.handler = handler;
    }

    /**
     * 处理风控走的 Caught 闭环逻辑
     *
     * @param result   请求错误
     * @param cacheKey 限流使用的 key
     * @param cause    原始异常
     * @return 是否已交由风控组件处理
     */
    public boolean handleIntercept(ResultError result, String cacheKey, Throwable cause) {
        if (result == null) {
            return false;
        }
        BxManager manager = BxManager.ManagerHolder.instance;
        if (TextUtils.equals("GATEWAY_BLOCKED_BY_X5", result.code)) {
            BxCaughtCallback fcCallback = new BxCaughtCallback(this, result, cause, cacheKey);
            String moreInfo = result.moreInfo;
            try {
                IFCComponent fcComponent = manager.fcComponent;
                // Both the component's presence and its needFCProcessOrNotV2 answer for moreInfo
                // are required. Any exception falls through to false.
                if (fcComponent != null && fcComponent.needFCProcessOrNotV2(1, moreInfo)) {
                    // 真正的风控异常处理
                    manager.fcComponent.processFCContentV2(moreInfo, fcCallback);
                    return true;
                }
                return false;
            } catch (SecException e) {
                TraceUtils.trace("seltemex", "BxManager", "[BXManager] handleBxInterceptError fail: " + e.getErrorCode());
            } catch (Throwable throwable) {
                TraceUtils.trace("seltemex", "BxManager", "[BXManager] handleBxInterceptError fail: " + throwable.getMessage());
            }
        }
        return false;
    }
}
