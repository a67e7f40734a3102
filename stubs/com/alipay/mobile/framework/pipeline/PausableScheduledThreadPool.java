// Stand-in for the mPaaS pipeline's PausableScheduledThreadPool: a plain ScheduledThreadPoolExecutor.
package com.alipay.mobile.framework.pipeline;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

public class PausableScheduledThreadPool extends ScheduledThreadPoolExecutor {
    public PausableScheduledThreadPool(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
    }
}
