/*
 * Delayed log task posted by FrequencyLimiter when a URL first goes over its frequency limit in a
 * window. It logs the URL, the time the limit was first exceeded, and the record's count and
 * window length as they stand when the task runs.
 */
package app.flowcontrol;

import com.alibaba.doraemon.utils.StringUtils;
import com.selrovel.protocol.core.Request;

import app.logging.LwpLog;
import app.scheduler.TaskExecutor;

public final class FrequencyCommitTask extends TaskExecutor.Task {

    public final FrequencyLimiter owner;
    /** 触发限流时的时间 **/
    public final long now;
    /** 被限流的请求 **/
    public final Request request;
    /** 频率记录 **/
    public final FrequencyLimiter.FrequencyRecord record;

    public FrequencyCommitTask(final FrequencyLimiter owner, long delayMs, final Request request, final long now, final FrequencyLimiter.FrequencyRecord record) {
        super("CommitTask", delayMs);
        this.owner = owner;
        this.request = request;
        this.now = now;
        this.record = record;
    }

    @Override
    public final void run() {
        LwpLog.logError(StringUtils.getAppendString("[FlowControl]type=requestFrequency, url=", request.payload, ",now=", String.valueOf(now), ",record=", record.toString()));
    }

}
