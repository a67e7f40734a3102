/*
 * Limits how often requests to one URL may be sent within a fixed time window. Each URL gets a
 * FrequencyRecord holding the window start, a count and the rule in force when the record was
 * created. A request arriving after the window ends resets the record. A single background
 * executor runs the cleanup of stale records, and a delayed log task the first time a window goes
 * over its limit.
 */
package app.flowcontrol;

import android.os.SystemClock;
import android.text.TextUtils;

import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.scheduler.SingleThreadExecutor;
import app.scheduler.TaskExecutor;

/**
 * Description: 频率限制
 */
public final class FrequencyLimiter implements FlowHandler {

    /**
     * Times come from SystemClock.elapsedRealtime, so window arithmetic is unaffected by changes
     * to the wall clock.
     */
    public static final class FrequencyRecord {
        /** 规则 **/
        public final app.config3.FlowControlConfig.RuleConfig rule;
        /* 窗口起始时间 **/
        public long windowStart;
        /* 窗口内计数 **/
        public int counter;
        /** 窗口内是否达到限流要求 **/
        public boolean throttled;

        public FrequencyRecord(app.config3.FlowControlConfig.RuleConfig rule) {
            // reset() starts the window with the creating request already counted as 1.
            reset();
            this.rule = rule;
        }

        public final void reset() {
            windowStart = SystemClock.elapsedRealtime();
            counter = 1;
            throttled = false;
        }

        @Override
        public final String toString() {
            return "{" + "counter="+counter
                    + ", limitTime="+ rule.timeWindow + '}';
        }
    }

    /* 用于缓存每个请求的次数 **/
    public final ConcurrentHashMap<String, FrequencyRecord> records
            = new ConcurrentHashMap<String, FrequencyRecord>();
    /** 负责执行清理和日志任务 **/
    public final SingleThreadExecutor scheduler = new SingleThreadExecutor();


    /**
     * 表示清理任务是否已经提交
     */
    public volatile boolean clearScheduled = false;

    //定义延迟检查任务
    public final TaskExecutor.Task clearTask = new TaskExecutor.Task("ClearRecord", 30000L) {
        // Removes records idle for more than two windows, then clears the URL from the shared flow
        // control state. With a 1000 ms window, a record started at 5000 is dropped once now
        // exceeds 7000. The 30000 sits in the constructor slot that FrequencyCommitTask fills with
        // its delay in ms.
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            Map.Entry<String, FrequencyRecord> entry;
            //遍历缓存，清空已经完全过时的计数缓存
            for (Iterator<Map.Entry<String, FrequencyRecord>>
                    it = records.entrySet().iterator(); it.hasNext();) {
                entry = it.next();
                FrequencyRecord record = entry.getValue();
                //定义规则 上次缓存时间 + 缓存周期 * 2 < now 都可以删除
                if (now > record.windowStart + record.rule.timeWindow * 2) {
                    String url = entry.getKey();
                    // Removing through the map while iterating its entry set is allowed for
                    // ConcurrentHashMap, whose iterators are weakly consistent and do not throw.
                    records.remove(url);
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
            // Clearing the flag lets the next checkRequest post the task again, so cleanup keeps
            // running only while limited requests arrive.
            clearScheduled = false;
        }
    };



    @Override
    public final FlowHandler.Decision checkRequest(final Request request) {
        if (null == request) {
            return null;
        }

        String stream = request.getHeader("stream");
        if ("cancel".equals(stream)) {
            //如果是断开现有连接，不处理
            return null;
        }

        final String url = request.payload;
        //检查url，看是否有限流计数规则
        app.config3.FlowControlConfig.RuleConfig rule = null;
        if (!TextUtils.isEmpty(url) && !app.config3.FlowControlConfig.whitelist.contains(url)) {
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

        // 启动清空缓存的任务
        if (!clearScheduled) {
            // The flag is set before posting so that following checks do not queue duplicate
            // cleanup tasks.
            clearScheduled = true;
            scheduler.submit(clearTask);
        }

        FrequencyRecord record = records.get(url);
        //如果从缓存中根据当前url获取不到计数，那么把当前url设置到map中即可。
        if (null == record && null == (record = records.putIfAbsent(url, new FrequencyRecord(rule)))) {
            // A new record counts this request as 1 and always lets it pass.
        } else synchronized (record) {
            //拿出当前时间
            final long now = SystemClock.elapsedRealtime();
            //如果缓存的时间 + 存活的时间已经小于当前时间，
            // 那么认为已经超时，reset，重新计数
            if (now > record.windowStart + record.rule.timeWindow) {
                // An expired window restarts at 1 and lets the request through. limitedUrls is not
                // cleared here, only by the cleanup task.
                record.reset();
            } else {
                //如果正在缓存范围内，自增
                record.counter++;
                //刚好达到临界值，记录url后放行
                if (record.counter == record.rule.frequencyLimit) {
                    // Example with frequencyLimit 3 inside one window: requests 1 and 2 pass,
                    // request 3 passes and marks the URL in limitedUrls, and request 4 and later
                    // get a Decision.
                    if (FlowControlConfig.enabled && !TextUtils.isEmpty(url)) {
                        FlowControlConfig.limitedUrls.add(url);
                    }
                    return null;
                }
                //如果已经超过规定次数，那么输出限流提醒
                if (record.counter > record.rule.frequencyLimit) {
                    if (!record.throttled) {
                        record.throttled = true;
                        // Logged once per window: throttled is cleared only by reset. The task is
                        // delayed until the window's end (windowStart + timeWindow - now), so it
                        // reports the count reached by then.
                        scheduler.submit(new FrequencyCommitTask(this, record.windowStart + record.rule.timeWindow - now, request, now, record));
                    }

                    FlowHandler.Decision decision = new FlowHandler.Decision();
                    //从请求黑名单中获取，看是否是黑名单中的
                    decision.limited = app.config3.FlowControlConfig.blacklist.contains(url);
                    decision.body = "too many requests".getBytes();
                    return decision;
                }
            }
        }

        //所有规则都没命中，那么认为不存在限流
        return null;
    }

    /**
     * Counts are kept entirely in checkRequest, so responses change nothing here.
     */
    @Override
    public final void onResponse(Request request, Response response) {
        //这个逻辑空着
    }
}
