package com.alibaba.doraemon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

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

@RunWith(RobolectricTestRunner.class)
public class DoraemonTest {
    @Test
    public void threadArtifactsAreNewEachTimeAndServicesShared() {
        Doraemon.init(RuntimeEnvironment.getApplication());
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
        assertTrue(monitor.isBackground());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        assertFalse(monitor.isBackground());
        controller.pause().stop();
        assertTrue(monitor.isBackground());
        assertEquals(java.util.Arrays.asList("foreground", "background"), events);
    }
}
