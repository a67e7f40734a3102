/*
 * Blocks requests to a URL for as long as the server asked. onResponse reads the limit-req-code
 * and limit-req-seconds response values and stores an expiry for that URL. checkRequest refuses
 * every request to the URL until the expiry passes, then drops the entry lazily.
 */
package app.flowcontrol;

import android.os.SystemClock;
import android.text.TextUtils;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.util.concurrent.ConcurrentHashMap;

import app.logging.LwpLog;
import app.net.StatusCode;

/**
 * Description: 服务端限流，按服务端返回的等待时间拦截请求
 */
public final class ServerWaitLimiter implements FlowHandler {

    //阻塞记录：截止时间和返回内容
    public static final class BlockEntry {
        /**
         * Expiry on the SystemClock.elapsedRealtime clock.
         */
        public long expireTime;
        /**
         * Body handed back to blocked callers; null unless the response that set the block had
         * status 400 or 500.
         */
        public byte[] body;
    }

    //定义一个缓存，记录什么请求要阻塞
    public final ConcurrentHashMap<String, BlockEntry> blockedUntil
            = new ConcurrentHashMap<String, BlockEntry>();


    @Override
    public final Decision checkRequest(Request request) {

        // 防止出现异常，会有空判断
        if (null == request) {
            return null;
        }

        //抽取当前url，并根据url直接从缓存中取缓存。
        final String url = request.payload;
        final BlockEntry entry = blockedUntil.get(url);
        if (null != entry) {
            //拿到剩余时间
            final long remain = entry.expireTime - SystemClock.elapsedRealtime();
            if (remain > 0) {//如果剩余时间大于0，那么及时返回
                //输出日志
                LwpLog.logInfoFormatted("[flowControl] req %s limit remain %d ms", url, remain);

                FlowHandler.Decision decision = new FlowHandler.Decision();
                //直接提示返回，并且中断后续操作
                decision.limited = true;
                // Unlike the other limiters, this Decision is always limited, whatever the
                // blacklist holds.
                decision.body = entry.body;
                return decision;
            } else {//否则移除当前请求的限流参数。
                // An expired entry is removed on the first check after it lapses, so that request
                // passes and stale URLs do not linger in the map.
                blockedUntil.remove(url, entry);
            }
        }
        return null;
    }

    @Override
    public final void onResponse(Request request, Response response) {
        if (null == response) {
            return;
        }
        //获取当前url
        final String url = request.payload;
        //检查响应中的限流标识
        final String code = response.getHeader("limit-req-code");

        // Any other code, or none, leaves an existing block in place; a block ends only when it
        // expires.
        if ("wait".equals(code)) {
            //从响应中，拿到返回阻塞数值
            final String seconds = response.getHeader("limit-req-seconds");
            //时间转化，将返回值 转为long类型
            long delay = 0;
            if (!TextUtils.isEmpty(seconds)) {
                try {
                    delay = Long.parseLong(seconds);
                } catch (NumberFormatException nfe) {
                    delay = 0;
                }
            }

            // Seconds become milliseconds, e.g. "5" gives 5000 ms. A missing, non-numeric, zero or
            // negative value sets no block.
            delay = delay * 1000;
            //如果等待时间大于0，输出日志，
            // 构建阻断对象放入缓存
            if (delay > 0) {
                //提示输入日志
                LwpLog.logInfoFormatted("[flowControl] req %s limit %d ms", url, delay);

                BlockEntry entry = new BlockEntry();
                //如果响应状态是请求不合法或服务器错误，
                //那么同时缓存响应内容。
                if (response.getStatus() == StatusCode.BAD_REQUEST
                        || response.getStatus() == StatusCode.INTERNAL_SERVER_ERROR) {
                    entry.body = response.body;
                }

                //设置延迟截至时间，进入缓存
                entry.expireTime = SystemClock.elapsedRealtime() + delay;
                // A later wait response replaces the earlier entry, so the newest deadline wins
                // even if it is shorter.
                blockedUntil.put(url, entry);
            }
        }
    }

}
