/*
 * Exercises three things reached after Doraemon.init: artifact lookup by name, app
 * foreground/background tracking, and HandlerMaid holding a message while its activity is stopped.
 * The lifecycle test builds its own LifecycleMonitorImpl and drives a Robolectric activity through
 * setup, pause and stop. The HandlerMaid test sends a message after the stop and expects the
 * callback to run on the handler thread's looper once the activity resumes.
 */
package com.alibaba.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.HandlerThread;

import com.alibaba.doraemon.impl.eventbus.HandlerMaid;
import com.alibaba.doraemon.impl.lifecycle.LifecycleMonitorImpl;
import com.alibaba.doraemon.lifecycle.APPStateListener;
import com.alibaba.doraemon.lifecycle.LifecycleMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DoraemonTest {
    @Test
    public void threadArtifactsAreNewEachTimeAndServicesShared() {
        Doraemon.init(RuntimeEnvironment.getApplication());
        // "THREAD" yields a new object per lookup, "STATISTICS" the same one both times, and an
        // unregistered name yields null rather than throwing.
        assertNotSame(Doraemon.getArtifact("THREAD"), Doraemon.getArtifact("THREAD"));
        assertSame(Doraemon.getArtifact("STATISTICS"), Doraemon.getArtifact("STATISTICS"));
        assertEquals(null, Doraemon.getArtifact("NO_SUCH_ARTIFACT"));
    }

    @Test
    public void lifecycleMonitorReportsForegroundAndBackground() {
        Doraemon.init(RuntimeEnvironment.getApplication());
        // Doraemon keeps its artifact for the process, while each test has a new application.
        LifecycleMonitor monitor = new LifecycleMonitorImpl();
        final List<String> events = new ArrayList<>();
        monitor.registerAppStateListener(new APPStateListener() {
            @Override
            public void onEnterForeground() {
                events.add("foreground");
            }

            @Override
            public void onEnterBackground() {
                events.add("background");
            }
        });
        // With no activity started yet, the monitor starts out in background.
        assertTrue(monitor.isBackground());
        // setup() creates, starts and resumes the activity, which the monitor reports as entering
        // foreground.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(monitor.isBackground());
        // Pausing and stopping the only activity returns the app to background, so the listener
        // sees exactly one event of each kind, in order.
        controller.pause().stop();
        assertTrue(monitor.isBackground());
        assertEquals(java.util.Arrays.asList("foreground", "background"), events);
    }

    @Test
    public void messagesParkedWhileStoppedReachTheCallbackOnTheHandlersLooper() throws InterruptedException {
        Doraemon.init(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        HandlerThread thread = new HandlerThread("maid");
        thread.start();
        LinkedBlockingQueue<Thread> ran = new LinkedBlockingQueue<>();
        // The callback records the thread it runs on, so the test can tell which looper delivered
        // the message.
        HandlerMaid maid = new HandlerMaid(activity, msg -> ran.add(Thread.currentThread()), thread.getLooper());

        maid.onActivityStopped(activity);
        maid.toHandler().sendEmptyMessage(5);
        // The handler thread's looper is idled while the activity is still stopped, before resume.
        shadowOf(thread.getLooper()).idle();
        maid.onActivityResumed(activity);

        // poll waits up to five seconds. A null here means the held message was never delivered;
        // another thread means it ran off the handler's looper.
        assertSame(thread, ran.poll(5, TimeUnit.SECONDS));
        thread.quit();
    }
}
