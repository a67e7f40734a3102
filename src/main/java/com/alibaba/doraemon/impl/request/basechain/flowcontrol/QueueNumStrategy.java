/*
 * Caps how many requests to the same URL may be in flight at once. acquire increments the URL's
 * pending count and rejects once the count reaches the queue limit. checkAndApply decrements the
 * count and drops the Record at zero, so each acquire is meant to be matched by one checkAndApply.
 */
package com.alibaba.doraemon.impl.request.basechain.flowcontrol;

import android.text.TextUtils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class QueueNumStrategy implements IFlowControlStrategy {

    private final Map<String, Record> mRecord = new ConcurrentHashMap<String, Record>();

    @Override
    public synchronized FlowControlResult acquire(FlowControlBean flowControlBean) {
        if (flowControlBean == null) {
            return null;
        }

        String url      = flowControlBean.getUUid();
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        FlowControlConfig.Config cfg      = null;
        if ((cfg = FlowControlConfig.getConfig(url)) == null) {
            return null;
        }

        Record record   = mRecord.get(url);
        if (record == null) {
            record = new Record();
            mRecord.put(url, record);
        }

        // The count rises even for a call that is then rejected; with the default limit of 10, the
        // 10th concurrent call sees 10 and is rejected.
        record.pendingNum++;

        if (record.pendingNum >= cfg.queueLimitNum) {
            // stopRequest is left false, so queue rejections never stop the request outright.
            FlowControlResult result = new FlowControlResult();
            result.flowControlType = "queueNum";
            result.payload = "too many requests".getBytes();
            return result;
        }

        return null;
    }

    @Override
    public synchronized void checkAndApply(FlowControlBean flowControlBean) {
        if (flowControlBean == null) {
            return;
        }

        String url      = flowControlBean.getUUid();
        if (TextUtils.isEmpty(url)) {
            return;
        }

        Record record = mRecord.get(url);
        if (record != null) {
            record.pendingNum--;
            if (record.pendingNum <= 0) {
                //remove if not hold
                mRecord.remove(url);
            }
        }
    }

    public static class Record {
        int pendingNum = 0;

        private Record() {}
    }
}
