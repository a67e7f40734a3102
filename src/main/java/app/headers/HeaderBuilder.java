/*
 * Builds the header map sent with requests. Caller headers are filtered first, then defaults for
 * user agent, device id, network type and IP stack are added only where the caller gave none,
 * while vhost from the config always overrides. The user agent is built once, cached in
 * DeviceInfo.userAgent and also copied to PlatformConstants.platform.
 */
package app.headers;

import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import app.deviceinfo.DeviceInfo;
import app.deviceinfo.StringUtils2;
import app.logging.LwpLog;
import app.lwp.support.HeaderProvider;
import app.lwp.support.PlatformConstants;
import connection.ResolverConfig;
import net.peldefen.IpStackDetector;

public final class HeaderBuilder implements HeaderProvider {

    public final ResolverConfig configBase;
    public final int requestType;
    /**
     * When true, every request without its own did header carries the fixed placeholder id instead
     * of the real device id.
     */
    public boolean didFixed = false;

    public HeaderBuilder(ResolverConfig configBase) {
        this(configBase, 0);
    }

    public HeaderBuilder(ResolverConfig configBase, int requestType) {
        this.configBase = configBase;
        this.requestType = requestType;
    }

    public HeaderBuilder(ResolverConfig configBase, boolean useFixedDid) {
        this(configBase, 0);
        this.didFixed = useFixedDid;
    }

    public final HashMap buildHeaders(Map map) {
        HashMap headers = new HashMap();
        if (map != null) {
            for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                String key = (String) entry.getKey();
                String value = (String) entry.getValue();
                // Entries are dropped when the key or value is null, blank or the literal string
                // "null", so a caller-supplied ua or did of that kind is replaced by the default
                // below.
                if (key != null && key.trim().length() != 0 && !"null".equals(key) && value != null
                        && value.trim().length() != 0 && !"null".equals(value)) {
                    headers.put(key, value);
                }
            }
        }
        if (!headers.containsKey("ua")) {
            if (DeviceInfo.userAgent == null) {
                StringBuilder builder = new StringBuilder("Android/").append(Build.VERSION.RELEASE).append(" (");
                String brand = Build.BRAND;
                if (brand != null) {
                    try {
                        brand = URLEncoder.encode(brand, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                builder.append(brand).append(" ");
                String model = Build.MODEL;
                if (model != null) {
                    try {
                        model = URLEncoder.encode(model, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
                // The cached string has the form Android/<release> (<brand> <model>;<locale>)
                // App/<version>, with brand and model URL-encoded so a model "My Phone" appears as
                // My+Phone; it is built once per process and reused.
                DeviceInfo.userAgent = builder.append(model).append(";").append(Locale.getDefault().toString())
                        .append(") App/").append(DeviceInfo.getAppVersion()).toString();
            }
            headers.put("ua", DeviceInfo.userAgent);
        }
        String userAgent = (String) headers.get("ua");
        if (StringUtils2.isNotEmpty(userAgent)) {
            PlatformConstants.platform = userAgent;
        }
        if (!headers.containsKey("did")) {
            headers.put("did", didFixed ? "ffffffffFFFdidFFFfffffff" : DeviceInfo.getDeviceId());
        }
        ResolverConfig resolverConfig = this.configBase;
        if (!(resolverConfig == null || resolverConfig.getVhost() == null)) {
            headers.put("vhost", this.configBase.getVhost());
        }
        // Failures while reading network type or IP stack are swallowed, so those headers are
        // simply left out rather than failing the whole build.
        try {
            if (!headers.containsKey("net-type")) {
                headers.put("net-type", DeviceInfo.resolveNetworkStateFor(null, true, true).state.typeName);
            }
            if (!headers.containsKey("net-stack")) {
                headers.put("net-stack", String.valueOf(IpStackDetector.detectIpType()));
            }
        } catch (Exception e) {
        }
        // Only the exact requestType 40996 adds request-type 2, and a caller-supplied value still
        // wins.
        if (this.requestType == 40996 && !headers.containsKey("request-type")) {
           headers.put("request-type", "2");
        }
        LwpLog.logInfo(StringUtils2.concatenate("[cacheHeaders] final headers: ", headers.toString()));
        return headers;
    }

    /**
     * Unlike buildHeaders, which tolerates a null configBase, this calls configBase directly and
     * needs it set.
     */
    public final HashMap getHeaders() {
        return buildHeaders(this.configBase.getCustomHeaders());
    }
}
