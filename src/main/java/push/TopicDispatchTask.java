/*
 * Task that calls one topic handler with the decoded request body and the shared reply callback
 * when the executor runs it. The command string is passed to the superclass.
 */
package push;

import callback.ResultCallback;
import app.scheduler.TaskExecutor;

public final class TopicDispatchTask extends TaskExecutor.Task {
    public final TopicRouter.TopicHandler handler;
    public final String body;
    public final ResultCallback<String> replyCallback;

    public TopicDispatchTask(String cmd, TopicRouter.TopicHandler handler, String body, ReplyCallback reply) {
        super(cmd);
        this.handler = handler;
        this.body = body;
        this.replyCallback = reply;
    }

    @Override
    public final void run() {
        this.handler.dispatch(this.body, this.replyCallback);
    }
}
