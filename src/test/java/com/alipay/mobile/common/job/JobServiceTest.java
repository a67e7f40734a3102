/*
 * Starts JobService under Robolectric with hand-built JobParameters after Doraemon.init.
 * onStartJob must return true, which under the JobService contract means the job goes on after the
 * call returns. The test then waits for the shadow to report the job finished.
 */
package com.alipay.mobile.common.job;

import static org.junit.Assert.assertTrue;

import android.app.job.JobParameters;
import android.os.PersistableBundle;

import com.alibaba.doraemon.Doraemon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class JobServiceTest {
    @Test
    public void aScheduledStartIsFinishedOnceItsJobsHaveRun() throws InterruptedException {
        Doraemon.init(RuntimeEnvironment.getApplication());
        JobService service = Robolectric.setupService(JobService.class);
        JobParameters parameters = new JobParameters(null, null, 123934781, new PersistableBundle(), null, null, 0,
                false, false, false, null, null, null);
        assertTrue(service.onStartJob(parameters));
        ShadowJobService shadow = Shadow.extract(service);
        // Polls at most 100 times, 50 ms apart, about five seconds in all, because finishing
        // happens after onStartJob has returned.
        for (int i = 0; i < 100 && !shadow.getIsJobFinished(); i++) {
            Thread.sleep(50);
        }
        assertTrue(shadow.getIsJobFinished());
    }
}
