/*
 * Robolectric tests of sync acknowledgement. SyncAckMerger answers the push through its responder
 * once all SyncAcks built on it have detached, and fails it when an ack checker is not ready.
 * AppStatusMonitor follows activity start and stop, and a ParaDispatcher task ended both by its
 * timeout and by its last ack leaves taskQueue only once. The responder turns each answer into a
 * string in replies, so tests compare the exact sequence.
 */
package app.sync.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;

import com.alibaba.doraemon.Doraemon;
import com.alibaba.doraemon.impl.lifecycle.LifecycleMonitorImpl;
import com.alibaba.wukong.idl.sync.models.SyncDataModel;
import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.alibaba.wukong.idl.sync.models.SyncPushPackageModel;
import com.alibaba.wukong.sync.SyncAck;
import com.alibaba.wukong.sync.SyncDataHandler;
import com.selrovel.protocol.android.Foreground;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import app.sync.AppStatusMonitor;
import app.sync.core.HandlerRegistry;
import app.sync.core.SyncListener;
import app.sync.model.ParaDispatcher;
import app.topic.ReceiverMessageHandler;
import demo.MainLooperWaitKt;

@RunWith(RobolectricTestRunner.class)
public class SyncAckMergerTest {
    private final List<String> replies = new ArrayList<>();
    private final ReceiverMessageHandler.Responder responder = new ReceiverMessageHandler.Responder() {
        // The topic is fixed; only the recorded answers vary between tests.
        public String getTopic() { return "mid-1"; }
        public void succeed() { replies.add("succeed"); }
        public void fail(String reason) { replies.add("fail:" + reason); }
        public void rejectSync() { replies.add("reject"); }
    };

    @Before
    public void setUp() {
        // Binds Doraemon to the Robolectric application before each test; the lifecycle test reads
        // its LIFECYCLE artifact.
        Doraemon.init(RuntimeEnvironment.getApplication());
    }

    @Test
    public void pushIsAckedOnceEveryHandlerDetached() {
        SyncAckMerger merger = new SyncAckMerger(responder);
        SyncAck first = new SyncAck(merger, "960001");
        SyncAck second = new SyncAck(merger, "960002");
        // One of two acks detached: the merger still waits, so no reply has gone out.
        first.detach();
        assertEquals(Collections.emptyList(), replies);
        second.detach();
        // A repeated detach must not answer again; the single succeed comes when the second ack
        // detaches.
        second.detach();
        assertEquals(Arrays.asList("succeed"), replies);
    }

    @Test
    public void checkerNotReadyFailsThePush() {
        SyncAckMerger merger = new SyncAckMerger(responder);
        // A checker that reports not ready turns the detach into a failure with reason
        // beforeProcess failed.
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
        // Drives the lifecycle by hand: a started activity brings the app to the foreground,
        // stopping it sends it back.
        lifecycle.onActivityStarted(activity);
        assertFalse(monitor.isBackground());
        lifecycle.onActivityStopped(activity);
        assertTrue(monitor.isBackground());
    }

    @Test
    public void paraTaskEndedByItsTimeoutAndItsLastAckAtOnceLeavesTheQueueOnce() throws Exception {
        Foreground.getInstance().dispatch(false);
        List<SyncAck> acks = new CopyOnWriteArrayList<>();
        AtomicReference<Thread> acker = new AtomicReference<>();
        SyncDataHandler.TypeFilter filter = new SyncDataHandler.TypeFilter();
        // A raw-data listener for type 960201 on its own stream, so each para push reaches
        // onReceived as bytes.
        filter.putType(960201, byte[].class);
        filter.setStreamId("stream-para");
        filter.setRawData(true);
        HandlerRegistry.register(new SyncListener<Object>() {
            public SyncDataHandler.TypeFilter getTypeFilter() { return filter; }
            public void onReceived(List<Object> list, SyncAck ack) { acks.add(ack); }
            // Asked while the first task's timeout starts the second: the first task's handler
            // acks on another thread, which then waits for the dispatcher.
            public boolean isPackaged() {
                // Only on the first call that sees two tasks queued: a thread detaches the first
                // task's ack.
                if (ParaDispatcher.taskQueue.size() == 2 && acker.get() == null) {
                    Thread thread = new Thread(acks.get(0)::detach);
                    acker.set(thread);
                    thread.start();
                    // Spins until that thread blocks on a lock or ends, so its ack and the timeout
                    // act on the same task at once.
                    while (thread.isAlive() && thread.getState() != Thread.State.BLOCKED) {
                        Thread.yield();
                    }
                }
                return false;
            }
        });
        ParaDispatcher.getInstance().dispatch(paraPush(), responder);
        // Waits until the first push reaches the listener, so its ack exists before more pushes
        // queue tasks.
        MainLooperWaitKt.waitFor(10_000, () -> !acks.isEmpty());
        ParaDispatcher.getInstance().dispatch(paraPush(), responder);
        ParaDispatcher.getInstance().dispatch(paraPush(), responder);

        // Advancing the main looper 30 seconds lets the first task's timeout fire.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // Joining the acker ensures its detach has finished before the queue is counted.
        acker.get().join();
        int left = ParaDispatcher.taskQueue.size();
        // Clears the shared static queue for later tests; 2 of 3 tasks left means the first task
        // was removed once, not twice.
        ParaDispatcher.taskQueue.clear();
        assertEquals(2, left);
    }

    private static SyncPushModel paraPush() {
        // One 960201 item with the bytes of "a", the type the listener filters for.
        SyncDataModel item = new SyncDataModel();
        item.objectType = 960201;
        item.data = "a".getBytes();
        SyncPushModel model = new SyncPushModel();
        model.syncPushPackage = new SyncPushPackageModel();
        model.syncPushPackage.data = Collections.singletonList(item);
        return model;
    }
}
