package app.sync.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.lifecycle.LifecycleMonitorImpl;
import com.alibaba.wukong.sync.SyncAck;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.sync.AppStatusMonitor;
import app.topic.ReceiverMessageHandler;

@RunWith(RobolectricTestRunner.class)
public class SyncAckMergerTest {
    private final List<String> replies = new ArrayList<>();
    private final ReceiverMessageHandler.Responder responder = new ReceiverMessageHandler.Responder() {
        public String getTopic() { return "mid-1"; }
        public void succeed() { replies.add("succeed"); }
        public void fail(String reason) { replies.add("fail:" + reason); }
        public void rejectSync() { replies.add("reject"); }
    };

    @Before
    public void setUp() {
        Doraemon.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pushIsAckedOnceEveryHandlerDetached() {
        SyncAckMerger merger = new SyncAckMerger(responder);
        SyncAck first = new SyncAck(merger, "960001");
        SyncAck second = new SyncAck(merger, "960002");
        first.detach();
        assertEquals(Collections.emptyList(), replies);
        second.detach();
        second.detach();
        assertEquals(Arrays.asList("succeed"), replies);
    }

    @Test
    public void checkerNotReadyFailsThePush() {
        SyncAckMerger merger = new SyncAckMerger(responder);
        merger.addAckChecker(new SyncAckMerger.AckChecker() {
            public boolean isReady() { return false; }
            public void prepare() { }
        });
        new SyncAck(merger, "960001").detach();
        assertEquals(Arrays.asList("fail:beforeProcess failed"), replies);
    }

    @Test
    public void appStatusFollowsTheAppToTheForegroundAndBack() {
        AppStatusMonitor monitor = AppStatusMonitor.getInstance();
        LifecycleMonitorImpl lifecycle = (LifecycleMonitorImpl) Doraemon.getArtifact("LIFECYCLE");
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        lifecycle.onActivityStarted(activity);
        assertFalse(monitor.isBackground());
        lifecycle.onActivityStopped(activity);
        assertTrue(monitor.isBackground());
    }
}
