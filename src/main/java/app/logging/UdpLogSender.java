/*
 * Sends error reports as single UDP datagrams to a fixed collector host and port, and only when
 * there is no open LWP connection. reportError filters out unusable and repeated reports, builds a
 * JSON body, and hands a UdpSendTask to the executor installed by setSender. The task resolves the
 * host once and caches it in address, frames the body with buildPacket, and sends it through a new
 * socket that it always closes.
 */
package app.logging;

import android.net.TrafficStats;
import android.os.SystemClock;

import app.headers.RequestHeaderSource;

import app.deviceinfo.DeviceInfo;
import app.deviceinfo.StringUtils2;
import app.lwp.support.LogOptions;
import app.lwp.support.PlatformConstants;
import app.scheduler.TaskExecutor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.URI;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;

public final class UdpLogSender {

    public static final class UdpSendTask extends TaskExecutor.Task {
        public final byte[] packet;

        public void run() {
            DatagramSocket socket = null;
            try {
                // The address is resolved lazily and cached in a static field; a failed lookup is
                // logged and leaves it null, so this packet is dropped and the next task tries
                // again.
                if (address == null) {
                    try {
                        address = InetAddress.getByName(host);
                    } catch (Throwable e) {
                        LwpLog.logErrorWithThrowable("[UDP] InetAddress.getByName error", e);
                    }
                }
                InetAddress resolved = address;
                if (resolved == null) {
                    return;
                }
                int tag = 0xA0000001;
                // Tags this thread's traffic with a fixed tag for TrafficStats accounting.
                TrafficStats.setThreadStatsTag(tag);
                byte[] buf = UdpLogSender.buildPacket(this.packet);
                socket = new DatagramSocket();
                socket.setSoTimeout(1000);
                DatagramPacket datagramPacket = new DatagramPacket(buf, buf.length, resolved, port);
                socket.send(datagramPacket);
            } catch (Exception e) {
                LwpLog.logErrorWithThrowable("[UDP] send error", e);
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
        }

        public UdpSendTask(byte[] packet) {
            super("udp log");
            this.packet = packet;
        }
    }

    /**
     * Until an executor is set, reportError drops every report.
     */
    public static void setSender(TaskExecutor executor) {
        sender = executor;
    }

    public static TaskExecutor sender;

    public static final byte[] lwpHeader = "LWP /lwpsdk\n".getBytes();
    public static final byte[] zipHeader = "zip:true\n".getBytes();

    public static InetAddress address;

    public static final String host = "log-collector.example";
    public static final int port = 5000;

    public static long lastSendTime = 0L;
    public static String lastMessage = null;

    /**
     * Packet layout: "LWP /lwpsdk\n", then "zip:true\n" when compressed, then "len:<n>\n\n", then
     * the body. For example, a 20-byte body is sent raw with "len:20", while bodies of 51 bytes or
     * more are gzipped first.
     */
    public static byte[] buildPacket(byte[] bytes) throws Exception {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        stream.write(lwpHeader);
        // bodies over 50 bytes are gzipped
        if (bytes.length > 50) {
            InputStream is = new ByteArrayInputStream(bytes);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gos = new GZIPOutputStream(baos);
            byte[] buf = new byte[8192];
            try {
                int len;
                while ((len = is.read(buf)) != -1) {
                    gos.write(buf, 0, len);
                }
                gos.finish();
                bytes = baos.toByteArray();
                stream.write(zipHeader);
            } finally {
                gos.close();
            }
        }
        // The length is that of the body as sent, meaning the compressed length when gzip was
        // applied.
        stream.write(String.format("len:%s\n\n", bytes.length).getBytes());
        stream.write(bytes);
        return stream.toByteArray();
    }

    public static void reportError(String event, URI uri, String stack) {
        RequestHeaderSource connection = LogOptions.getInstance().getConnection();
        // Reports go out only when there is no connection or it is closed.
        if (connection != null && !connection.isClosed()) {
            return;
        }
        if (sender == null || stack == null) {
            return;
        }
        // Without a known uid, nothing is sent.
        String uid = DeviceInfo.getLastUid();
        if (StringUtils2.isEmpty(uid)) {
            return;
        }
        // the same message is not resent within two minutes
        if (lastSendTime > 0L && SystemClock.elapsedRealtime() - lastSendTime < 2 * 60 * 1000) {
            if (stack.equals(lastMessage)) {
                LwpLog.logInfoFormatted("[UDP] cancel send %s %s", event, stack);
                return;
            }
        }
        lastMessage = stack;
        lastSendTime = SystemClock.elapsedRealtime();
        HashMap map = new HashMap();
        map.put("code", event);
        map.put("uid", uid);
        map.put("message", stack);
        map.put("version", "5.0.8.56");
        map.put("vhost", PlatformConstants.deviceId);
        map.put("ua", PlatformConstants.platform);
        if (uri != null) {
            map.put("uri", uri.toString());
        }
        // The network type name is taken from DeviceInfo's current network state.
        map.put("net", DeviceInfo.resolveNetworkStateFor(null, true, true).state.typeName);
        String json = new JSONObject(map).toString();
        UdpSendTask task = new UdpSendTask(json.getBytes());
        sender.execute(task);
    }


}
