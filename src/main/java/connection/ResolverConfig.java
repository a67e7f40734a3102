/*
 * Supplies the settings used to open a connection. Subclasses override the hook methods (params,
 * headers, body, vhost, token and lifecycle callbacks), and the final buildUri folds the params,
 * the device uid and the vhost into one lookup URI. getEnv reads the env entry from the same
 * getParams map, so both final methods depend on what a subclass returns there. The static helpers
 * return a fixed stream URI and fixed path tables that use no instance state.
 */
package connection;

import android.content.Context;
import android.text.TextUtils;

import app.deviceinfo.DeviceInfo;
import app.deviceinfo.StringUtils2;
import app.logging.LwpLog;

import java.net.URI;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public abstract class ResolverConfig {

    public Context context;

    public ResolverConfig(Context context) {
        this.context = context;
    }

    public ResolverConfig() {
    }



    /**
     * Builds the query in three parts: the fixed keys, then the uid, then every other param as
     * key=value& pairs. Any uid entry in params is skipped, case-insensitively, so the uid only
     * ever comes from DeviceInfo. Param keys and values are appended without URL encoding, and the
     * trailing & stays on the query. Example: params {env=pre} with requireIpv6 true ends the
     * query with uid=<uid>& followed by env=pre&, requireIpv6=true& and requireOperator=true& in
     * HashMap order.
     */
    public final URI buildUri(boolean requireIpv6) {
        // The map returned by getParams is copied before it is modified below; a null result is
        // replaced by a fresh HashMap.
        Map<String, String> params = this.getParams();
        if (params == null) {
            params = new HashMap<>();
        } else {
            params = new HashMap<>(params);
        }

        if (requireIpv6) {
            params.put("requireIpv6", "true");
        }

        String hostOverride = null;
        if (!TextUtils.isEmpty(hostOverride)) {
            params.put("host", hostOverride);
        }

        params.put("requireOperator", "true");

        StringBuilder otherParamsBuilder = new StringBuilder();
        if (!params.isEmpty()) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                if ("uid".equalsIgnoreCase(entry.getKey())) {
                    continue;
                }
                otherParamsBuilder.append(entry.getKey()).append("=").append(entry.getValue()).append("&");
            }
        }

        // Only a non-empty uid is encoded as UTF-8; a null uid goes through String.format as the
        // text null.
        String uid = DeviceInfo.getLastUid();
        if (StringUtils2.isNotEmpty(uid)) {
            try {
                uid = URLEncoder.encode(uid, "UTF-8");
            } catch (Exception e) {
                // keep the raw uid if it cannot be encoded
            }
        }
        LwpLog.logInfo("getVipUri  extensionUri = null");
        // A null vhost is written as an empty value, so the vhost key is always present in the
        // query.
        return URI.create(String.format("https://lookup.example/alfa?sdkver=%s&vhost=%s&dver=%s&os=android&uid=%s&%s", "5.0.8.56", this.getVhost() == null ? "" : this.getVhost(), 3, uid, otherParamsBuilder.toString()));
    }

    public static URI getQuicUri() {
        return URI.create("lws://stream.example:443");
    }

    /**
     * Maps the int 2 to the typing path, while getSendPathMap maps the other way, from path to
     * int; each call builds a new map, so callers may change it.
     */
    public static HashMap getTypingPathMap() {
        HashMap<Integer, String> path = new HashMap();
        path.put(2, "/s/typing");
        return path;
    }

    public static HashMap<String, Integer> getSendPathMap() {
        HashMap<String, Integer> path = new HashMap();
        path.put("/r/Typing/send", 1);
        return path;
    }

    public Map<String, String> getParams() {
        return Collections.emptyMap();
    }

    public Map<String, String> getCustomHeaders() {
        return Collections.emptyMap();
    }

    public byte[] getBody() {
        return null;
    }

    /**
     * Reads the lwp.vhost metadata through the stored context; the no-argument constructor leaves
     * context null, so subclasses built that way need to override this.
     */
    public String getVhost() {
        return DeviceInfo.getMetaDataString(this.context, "lwp.vhost");
    }

    public String getToken() {
        return null;
    }

    public void onOpen() {
    }

    /** Called before the registration request is built. */
    public void prepareRegData() {
    }

    public void onResume() {
    }

    public void onClose() {
    }

    public void onPause() {
    }

    public Map<String, String> getDefaultParams() {
        return null;
    }

    public Map getExtensions() {
        return null;
    }

    /**
     * Returns null when getParams returns null or has no env entry.
     */
    public final String getEnv() {
        Map<String, String> params = this.getParams();
        return params != null ? params.get("env") : null;
    }
}
