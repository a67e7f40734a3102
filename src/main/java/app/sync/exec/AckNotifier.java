/*
 * Acknowledges a sync push to its responder: once the merged acks succeed, or at once for a
 * tooLong push whose data is fetched afterwards.
 */
package app.sync.exec;

import app.topic.ReceiverMessageHandler;

public final class AckNotifier {
    public static void notifyAck(ReceiverMessageHandler.Responder responder, boolean ackEnabled) {
        if (responder != null) {
            responder.succeed();
        }
    }
}
