/*
 * Turns each fixed JobSpec into a ScheduledJob window for the current day. The start time plus a
 * random offset gives the trigger time, and the end time minus that trigger gives the allowed
 * delay. If today's window is already past, or the job is in its window with a stored finished
 * state, both ends move forward one day before the search ends. Specs that already have a live job
 * in the scheduler are skipped. JobSchedulerImpl.triggerStaticJobs calls this after each pass over
 * due jobs.
 */
package job.scheduler;

import com.alipay.mobile.quinox.utils.TraceLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

/**
 * 负责把任务按照日期进行拆分
 *
 */
public final class JobPlanner {

    private static final String TAG = "CommonJobScheduler";

    /**
     * 定义任务的列表
     */
    public static final JobSpec[] jobSpecs = {
            new JobSpec(
                    "00:00:00",
                    TimeUnit.HOURS.toMillis(5) + TimeUnit.MINUTES.toMillis(20),
                    "05:30:00",
                    0,
                    "com.alibaba.health.pedometer.intergation.trigger.ZeroHourTriggerPoint"),
            new JobSpec(
                    "22:10:00",
                    TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(40),
                    "23:59:59",
                    1,
                    "com.alibaba.health.pedometer.intergation.trigger.BgRPCTriggerPoint")
    };

    /**
     * Reads the clock once, so every spec is judged against the same instant.
     */
    public static void planTodayJobs() {
        final long now = new Date().getTime();
        final String today = JobStateStore.formatDay(now);
        // Today's yyyy-MM-dd, a dash, then the spec's HH:mm:ss, matching the parse pattern below.
        final String yyyyMMddPrefix = today + "-";
        // A local formatter is not shared with other threads; SimpleDateFormat keeps mutable state
        // while parsing.
        final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");

        final Random random = new Random();
        for (JobSpec jobSpec : jobSpecs) {
            // getJob also drops an expired entry, so only a job whose window is not yet over
            // causes a skip.
            if (JobSchedulerBase.getInstance().getJob(jobSpec.jobId) != null) {
                continue;
            }
            // The state is read for today's date before any day shift.
            final int state = JobStateStore.getJobState(jobSpec.jobId, today);
            try {
                Date time = sdf.parse(yyyyMMddPrefix + jobSpec.startTime);
                long triggerAtMillis = time.getTime();
                if (jobSpec.randomDelayMillis > 0) {
                    // The nextInt bound is exclusive: for spec 0 (5 h 20 min) the offset is 0 to
                    // 19,199,999 ms, so the trigger lands between 00:00:00 and just under
                    // 05:20:00.
                    triggerAtMillis += random.nextInt((int) jobSpec.randomDelayMillis);
                }
                time = sdf.parse(yyyyMMddPrefix + jobSpec.endTime);
                long endAtMillis = time.getTime();
                // The window is measured from the randomized trigger, so a later offset shortens
                // it: spec 1 with a 30-minute offset triggers at 22:40:00 and may run until
                // 23:59:59, a delay of 4,799,000 ms.
                long maxDelayMillis = endAtMillis - triggerAtMillis;

                ScheduledJob jobInfo = new ScheduledJob(jobSpec.jobId, jobSpec.runnableClassName, triggerAtMillis, maxDelayMillis);

                // Handled only when now lies inside the window and today's state is finished; a
                // window that is already past also moves to the next day through the loop
                // condition.
                boolean todayHandled = jobInfo.isInWindow(now) && state == JobStateStore.STATE_FINISHED;
                while (true) {
                    // After at most one shift, todayHandled is false and the next day's window
                    // lies ahead, so the loop ends here.
                    if (!todayHandled && !jobInfo.isPastWindow(now)) {
                        JobSchedulerBase.getInstance().onJobSwitchClosed();
                        break;
                    }

                    // 将结束时间累加一天，拿到这一天对应的各个时间，并包装成 JobInfo 实例，然后重新对这一天的状态进行判断
                    final long dayMillis = TimeUnit.DAYS.toMillis(1);
                    // Both ends move by exactly one day, keeping the same random offset and window
                    // length.
                    triggerAtMillis += dayMillis;
                    endAtMillis += dayMillis;
                    todayHandled = false;
                    jobInfo = new ScheduledJob(jobSpec.jobId, jobSpec.runnableClassName, triggerAtMillis, endAtMillis - triggerAtMillis);
                }
            } catch (ParseException e) {
                // A spec whose times fail to parse is logged and skipped; the remaining specs are
                // still planned.
                TraceLogger.w(TAG, e);
            }
        }
    }

    /**
     * 静态任务定义类
     */
    public static final class JobSpec {

        public final int jobId;

        /**
         * Local clock time in HH:mm:ss, joined to today's date before parsing.
         */
        public final String startTime;

        public final String endTime;

        public final String runnableClassName;

        /**
         * Exclusive upper bound of the random offset added to startTime; zero or less means no
         * offset. It is cast to int before use, so it must stay below Integer.MAX_VALUE ms, about
         * 24.8 days.
         */
        public final long randomDelayMillis;

        /**
         * Argument order is start, random span, end, id, class name, which differs from the field
         * order.
         */
        public JobSpec(String startTime, long randomDelayMillis, String endTime, int jobId, String runnableClassName) {
            this.jobId = jobId;
            this.startTime = startTime;
            this.endTime = endTime;
            this.randomDelayMillis = randomDelayMillis;
            this.runnableClassName = runnableClassName;
        }
    }
}
