/*
 * The responder of one sync push, kept with the push and its sync type name so that a timeout can
 * be reported; it answers through the push's own responder.
 */
package app.sync.model;

import com.alibaba.wukong.idl.sync.models.SyncPushModel;
import com.selrovel.protocol.android.Foreground;

import app.topic.ReceiverMessageHandler;

public final class PushAckCallback implements ReceiverMessageHandler.Responder {
    public final String topic;
    public final SyncPushModel pushModel;
    public final ReceiverMessageHandler.Responder responder;
    public volatile boolean dispatchBackground;
    public volatile long dispatchUptime;
    public volatile long dispatchStartTime;

    public PushAckCallback(String topic, SyncPushModel pushModel, ReceiverMessageHandler.Responder responder) {
        this.topic = topic;
        this.pushModel = pushModel;
        this.responder = responder;
        this.dispatchBackground = Foreground.getInstance().isInBackground();
    }

    @Override
    public String getTopic() {
        return responder != null ? responder.getTopic() : "";
    }

    @Override
    public void succeed() {
        if (responder != null) {
            responder.succeed();
        }
    }

    @Override
    public void fail(String reason) {
        if (responder != null) {
            responder.fail(reason);
        }
    }

    @Override
    public void rejectSync() {
        if (responder != null) {
            responder.rejectSync();
        }
    }
}
