/*
 * Runs "para" pushes one at a time: each push becomes a ParaSyncTask at the tail of taskQueue, and
 * the head is the task running. A task ends by polling the head and calling runNext.
 */
package app.sync.model;

import com.alibaba.wukong.idl.sync.models.SyncPushModel;

import java.util.concurrent.LinkedBlockingQueue;

import app.sync.base.ParaSyncTask;
import app.topic.ReceiverMessageHandler.Responder;

public final class ParaDispatcher {
    public static final LinkedBlockingQueue<ParaSyncTask> taskQueue = new LinkedBlockingQueue<>();
    private static ParaDispatcher instance;

    public static synchronized ParaDispatcher getInstance() {
        if (instance == null) {
            instance = new ParaDispatcher();
        }
        return instance;
    }

    public synchronized void dispatch(SyncPushModel model, Responder responder) {
        if (model == null) {
            if (responder != null) {
                responder.fail("model is null");
            }
            return;
        }
        boolean idle = taskQueue.isEmpty();
        taskQueue.offer(new ParaSyncTask(model, responder));
        if (idle) {
            runNext();
        }
    }

    public synchronized void runNext() {
        ParaSyncTask next = taskQueue.peek();
        if (next != null) {
            next.start();
        }
    }
}
