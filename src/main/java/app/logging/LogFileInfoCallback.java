/*
 * Logs the status of the server's reply to the file-info report sent after a successful log
 * upload, to logcat when debug logging is on and to the file log when the level's ordinal is 0.
 */
package app.logging;

import android.util.Log;

import com.selrovel.protocol.core.Response;

import connection.ResponseCallback;
import util.IndexShuffler;

public final class LogFileInfoCallback implements ResponseCallback {
    @Override
    public void onResponse(Object response) {
        // response must be a Response; any other object throws ClassCastException here.
        Object[] args = new Object[]{((Response) response).getStatus()};
        int level = LwpLog.level;
        String text = null;
        if (LwpLog.LogEnabled.isDebugLoggable() || IndexShuffler.ordinal(LwpLog.level) <= 0) {
            text = String.format("[Log] upload log file info result %s", args);
        }

        if (LwpLog.LogEnabled.isDebugLoggable()) {
            Log.d("lwp", text);
        }

        if (IndexShuffler.ordinal(LwpLog.level) <= 0) {
            LwpLog.writeLine(LwpLog.formatLine(1, text, null));
        }
    }

}
