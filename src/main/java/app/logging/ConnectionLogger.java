/*
 * Builds one-line connection event records of the form "[<tag>_<stage>] details" and sends them to
 * LwpLog, echoing them to the platform log under "LWP_CON" when isDebugMode is true. Every logging
 * method first returns early when the connection type is null, then builds its prefix with
 * connectionTag. Credentials passed in, such as the reauth token and session id, appear only as
 * hash codes. dumpMessage separately renders a whole message with its headers as multi-line text.
 */
package app.logging;

import android.util.Log;

import com.alibaba.doraemon.Doraemon;
import com.dingtalk.quic.longlink.ErrorResultOpen;
import com.selrovel.protocol.core.Request;
import com.selrovel.protocol.core.Response;

import app.deviceinfo.DeviceInfo;
import app.net.Message2;
import app.quic.QuicConnectionImpl;
import lifecycle.Lifecycle.LogTag;
import util.IndexShuffler;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

public final class ConnectionLogger {

    /**
     * Returns true only for a null tag, and every logging method uses it to skip work; this
     * matters because connectionTag reads connectType.tag directly and would throw on null.
     */
    public static boolean isNullConnection(LogTag connectType) {
        if (connectType != null) {
            int level = LwpLog.level;
            return false;
        }
        return true;
    }

    /**
     * Precondition: connectType is non-null. Example: a tag whose tag field is "lwp" with stage
     * "send" gives "[lwp_send]".
     */
    public static String connectionTag(LogTag connectType, String stage) {
        String text = "[" + connectType.tag;
        text += "_" + stage + "]";
        return text;
    }

    /**
     * True only when the reported running mode equals 1; it gates the extra Log.e echo in every
     * logging method, while the LwpLog write happens either way.
     */
    public static boolean isDebugMode() {
        String lwpDir = DeviceInfo.lwpDirPath;
        return Doraemon.getRunningMode() == Doraemon.MODE_DEBUG;
    }

    /**
     * 连接失败写日志
     */
    public static void logConnect(LogTag tag, QuicConnectionImpl connection, ErrorResultOpen session) {
        if (isNullConnection(tag)) { return; }
        String text = connectionTag(tag, "conFail");
        text += " " + connection.toString() + ",error = " +session.toString();
        if (isDebugMode()) {
            Log.e("LWP_CON", text);
        }
        LwpLog.logDebug(text);
    }

    /**
     * Records a connection attempt; a null uri is printed as "null" by string concatenation.
     */
    public static void logConnect(LogTag tag, URI uri) {
        if (isNullConnection(tag)) { return; }
        String text = connectionTag(tag, "con");
        text += " " + uri;
        if (isDebugMode()) {
            Log.e("LWP_CON", text);
        }
        LwpLog.logDebug(text);
    }



    /**
     * 连接断开原因写日志
     */
    public static void logDisconnect(LogTag connectType, LinkedBlockingDeque<ByteBuffer> buffs, Throwable throwable) {
        if (isNullConnection(connectType)) {
            return;
        }
        String text = connectionTag(connectType, "disCon");
        if (buffs != null) {
            text += " buf size = " + buffs.size();
        }
        if (isDebugMode()) {
            Log.e("LWP_CON", text, throwable);
        }
        if (IndexShuffler.ordinal(LwpLog.level) <= 1) {
            LwpLog.writeLine(LwpLog.formatLine(2, text, throwable));
        }
    }


    public static void logReadFail(LogTag connectType, String readError) {
        if (isNullConnection(connectType)) {
            return;
        }
        String text = connectionTag(connectType, "readFail");
        text += " reason = " + readError;
        if (isDebugMode()) {
            Log.e("LWP_CON", text);
        }
        LwpLog.logDebug(text);
    }

    /**
     * msg must be non-null because its message id is read without a check.
     */
    public static void logSend(LogTag connectType, Message2 msg) {
        if (isNullConnection(connectType)) {
            return;
        }
        String text = connectionTag(connectType, "send");
        text += " id = " + msg.getMidString();
        if (isDebugMode()) {
            Log.e("LWP_CON", text);
        }
        LwpLog.logDebug(text);
    }

    /**
     * token must be non-null since its hashCode is logged; sessionId is optional and is added only
     * when present.
     */
    public static void logReAuth(LogTag connectType, String token, String sessionId) {
        if (isNullConnection(connectType)) {
            return;
        }
        String text = connectionTag(connectType, "reAuth");
        text += " ssid = " + token.hashCode();
        if (sessionId != null) {
            text += " sessionId = " + sessionId.hashCode();
        }
        if (isDebugMode()) {
            Log.e("LWP_CON", text);
        }
        LwpLog.logDebug(text);
    }

    /**
     * A null request still logs the bare "[<tag>_ping]" line.
     */
    public static void logPing(LogTag connectType, Request request) {
        if (isNullConnection(connectType)) {
            return;
        }
        String text = connectionTag(connectType, "ping");
        if (request != null) {
            text += ",id = " + request.getMidString();
        }
        if (isDebugMode()) {
            Log.e("LWP_CON", text);
        }
        LwpLog.logDebug(text);
    }

    /**
     * A null response still logs the bare tag line; otherwise the status and message id are
     * appended.
     */
    public static void logAccountRegResult(LogTag connectType, Response response) {
        if (isNullConnection(connectType)) {
            return;
        }
        String text = connectionTag(connectType, "accountRegResult");
        if (response != null) {
            text += " status = " + response.getStatus() + ",id = " + response.getMidString();
        }
        if (isDebugMode()) {
            Log.e("LWP_CON", text);
        }
        LwpLog.logDebug(text);
    }

    /**
     * Output layout: a blank line, the first line ("LWP " plus the payload for a Request, the
     * plain payload otherwise), one "key:value" line per value of every header, so a header with
     * two values yields two lines, and a final blank line.
     */
    public static String dumpMessage(Message2 msg) {
        boolean req = false;
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        if (msg instanceof Request) {
            req = true;
            sb.append("LWP ").append(((Request) msg).payload);
        } else {
            sb.append(msg.payload);
        }
        sb.append("\n");
        Set<Map.Entry<String, List<String>>> headers = msg.headers.entrySet();
        for (Map.Entry<String, List<String>> header : headers) {
            for (String value : header.getValue()) {
                String key = header.getKey();
                // request tokens are only logged as hash codes
                if (req && "token".equals(key)) {
                    value = value == null ? null : String.valueOf(value.hashCode());
                }
                sb.append(header.getKey()).append(":").append(value).append("\n");
            }
        }
        sb.append("\n");
        return sb.toString();
    }

}
