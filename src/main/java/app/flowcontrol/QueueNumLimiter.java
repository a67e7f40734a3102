/*
 * Limits how many requests to the same URL may be outstanding at once. checkRequest raises a
 * per-URL counter and onResponse lowers it, so each counted request is expected to be matched by
 * one onResponse call. Ignored URLs and the no-limit rule bypass counting. Otherwise the URL's own
 * rule, or else the default rule, supplies queueLimit.
 */
package app.flowcontrol;

import android.text.TextUtils;

import com.alibaba.doraemon.utils.StringUtils;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import app.logging.LwpLog;

/**
 * Description: 并发限流，检查请求是否超过限流
 */
public final class QueueNumLimiter  implements FlowHandler {

    // 单个请求计数器
    public static final class QueueCounter {
        // 当前未返回的请求数
        public int count = 1;
        // 是否已经输出过限流日志
        public boolean warned = false;
    }

    /**
     * An entry per URL exists only while at least one counted request is outstanding.
     */
    public final ConcurrentHashMap<String, QueueCounter> counters =
            new ConcurrentHashMap<String, QueueCounter>();


    @Override
    public final synchronized FlowHandler.Decision checkRequest(Request request) {
        if (null == request) {
            return null;
        }

        String stream = request.getHeader("stream");
        if ("cancel".equals(stream)) { // 如果是断开现有连接，不处理
            return null;
        }

        final String url = request.payload;
        //检查url，看是否有限流计数规则
        app.config3.FlowControlConfig.RuleConfig rule = null;
        if (!TextUtils.isEmpty(url) && !app.config3.FlowControlConfig.whitelist.contains(url)) {
            // loadRules is called whenever defaultRule is still null, before the rule maps are
            // read.
            if (app.config3.FlowControlConfig.wildcardRule == null) {
                app.config3.FlowControlConfig.parseConfig();
            }
            HashMap urlRules = app.config3.FlowControlConfig.rules;
            if (urlRules != null) {
                rule = (app.config3.FlowControlConfig.RuleConfig) urlRules.get(url);
            }
            if (rule == null) {
                rule = app.config3.FlowControlConfig.wildcardRule;
            }
            // 命中不限流的规则
            if (rule == app.config3.FlowControlConfig.defaultRule) {
                rule = null;
            }
        }
        if (null == rule) {
            return null;
        }

        //存在限流规则，进行递增
        QueueCounter counter = counters.get(url);
        if (null == counter) {
            // The first request creates a counter already at 1 and always passes, so a limit can
            // only apply from the second outstanding request onward.
            counters.put(url, new QueueCounter());
        } else {
            counter.count++;

            //数值正好为临界值，记录url
            if (counter.count == rule.queueLimit) {
                // Example with queueLimit 3: the third outstanding request reaches the limit, is
                // recorded in limitedUrls and still passes; the fourth gets a Decision.
                if (FlowControlConfig.enabled && !TextUtils.isEmpty(url)) {
                    FlowControlConfig.limitedUrls.add(url);
                }
                return null;
            }

            //数值大于临界值，进行限流处理
            if (counter.count > rule.queueLimit) {
                //如果原先没有提示过信息，那么提示一次警告
                if (!counter.warned) {
                    counter.warned = true;

                    LwpLog.logError(StringUtils.getAppendString("[FlowControl]type=queueNum, url=", request.payload, ",num=", String.valueOf(counter.count)));
                }

                FlowHandler.Decision decision = new FlowHandler.Decision();
                // limited is true only for blacklisted URLs, but the Decision still carries the
                // body, and FlowControlManager stops asking further handlers either way.
                decision.limited = app.config3.FlowControlConfig.blacklist.contains(url);
                decision.body = "too many requests".getBytes();
                return decision;
            }
        }

        //所有规则都没命中，那么认为不存在限流
        return null;
    }

    @Override
    public final synchronized void onResponse(Request request, Response response) {
        final String url = request.payload;
        QueueCounter counter = counters.get(url);
        if (null == counter) {
            return;
        }

        //减少当前计数
        counter.count--;

        // Reaching zero removes the counter and the URL's shared flow control entries, so the next
        // request starts a fresh count at 1.
        if (counter.count <= 0) {
            counters.remove(url);
            if (FlowControlConfig.enabled && !TextUtils.isEmpty(url)) {
                try {
                    FlowControlConfig.limitedUrls.remove(url);
                    FlowControlConfig.urlValues.remove(url);
                } catch (Exception ex) {
                    // 忽略清理异常
                }
            }
        }
    }


}
