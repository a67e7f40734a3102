/*
 * Handles one incoming Req together with the PushReplyForwarder supplied for it;
 * RequestDispatcher.registerHandler stores implementations by path.
 */
package connection;

import push.PushReplyForwarder;

public interface ResponseHandler<Req, Res> {

    void handle(Req req, PushReplyForwarder pushReplyForwarder);
}
