/*
 * Limits how many requests one URL may start within a fixed time window, keeping one Record per
 * URL in a concurrent map. acquire counts each call against the URL's Record and returns a
 * rejection once the count reaches the configured number. A cleanup posted to the main looper 30 s
 * after use drops Records whose window began more than two windows ago. checkAndApply does nothing
 * here.
 */
package com.alibaba.doraemon.impl.request.basechain.flowcontrol;

import android.os.SystemClock;

import com.obtaren.qwnote.iot.util.MainLooperHandler;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.concurrent.ConcurrentHashMap;

public class FrequencyStrategy implements IFlowControlStrategy {

    private volatile boolean        mClearTaskRunning           = false;
    private final Map<String, Record>    mRecordMap         = new ConcurrentHashMap<String, Record>();

    @Override
    public synchronized FlowControlResult acquire(FlowControlBean flowControlBean) {
        if (flowControlBean == null) {
            return null;
        }

        String url      = flowControlBean.getUUid();
        FlowControlConfig.Config cfg      = null;
        if ((cfg = FlowControlConfig.getConfig(url)) == null) {
            return null;
        }

        // At most one cleanup is pending at a time; the runnable clears the flag when it finishes,
        // so the next acquire posts another.
        if (!mClearTaskRunning) {
            mClearTaskRunning = true;
            MainLooperHandler.instance().postDelayed(clearRunnable, 30 * 1000);
        }

        Record record = mRecordMap.get(url);
        if (record == null) {
            record = new Record(cfg);
            mRecordMap.put(url, record);
        }

        // With the defaults (30 per 60000 ms), the first call creates the Record and makes counter
        // 1, and the 30th call within the window makes it 30 and is rejected, so 29 calls pass. A
        // call after the window resets the counter to 0 and passes without being counted.
        long now = SystemClock.elapsedRealtime();

        //判断是否需要Reset
        if (now > record.startTime + cfg.frequencyLimitTime) {
            record.reset();
        } else {
            record.counter++;
            if (record.counter >= cfg.frequencyLimitNum) {
                FlowControlResult result = new FlowControlResult();
                result.flowControlType = "frequency";
                // A rejection of a URL that is not blacklisted still returns a result, but with
                // stopRequest false.
                result.stopRequest = FlowControlConfig.inBlacklist(url);
                result.payload = "too many requests".getBytes();
                return result;
            }
        }

        return null;
    }

    @Override
    public void checkAndApply(FlowControlBean flowControlBean) {
        //频率控制直接在Acquire就决定了是否继续请求
        return;
    }

    private final Runnable          clearRunnable       = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            Iterator<Entry<String, Record>> iterator = mRecordMap.entrySet().iterator();
            Entry<String, Record> entry = null;
            Record record = null;
            while (iterator.hasNext()) {
                entry = iterator.next();
                record = entry.getValue();
                // A Record is removed only after two of its own windows have passed since its last
                // reset; the ConcurrentHashMap iterator allows removal while iterating.
                if (now > record.startTime + record.config.frequencyLimitTime * 2) {
                    mRecordMap.remove(entry.getKey());
                }
            }

            mClearTaskRunning = false;
        }
    };

    public static class Record {
        long   startTime    = 0;
        long   counter      = 0;
        FlowControlConfig.Config config         = null;

        public Record(FlowControlConfig.Config config) {
            reset();
            this.config = config;
        }

        public void reset() {
            startTime = SystemClock.elapsedRealtime();
            counter = 0;
        }
    }

}
