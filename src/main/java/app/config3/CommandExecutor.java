/*
 * Answers a pushed command by passing exactly one reply string to the callback: an error text when
 * the command is null or empty, otherwise the command echoed with a completion suffix.
 */
package app.config3;

import android.text.TextUtils;

import callback.ResultCallback;

import app.scheduler.TaskExecutor;

import push.TopicRouter;

public final class CommandExecutor implements TopicRouter.TopicHandler {

    public CommandExecutor(TaskExecutor worker) {
    }

    @Override
    public final void dispatch(String pusherCmd, ResultCallback<String> callback) {
        String reply = pusherCmd;
        if (TextUtils.isEmpty(reply)) {
            reply = "required body command";
        } else {
            reply = pusherCmd + " execute done";
        }
        callback.apply(reply);
    }

}
