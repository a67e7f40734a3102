/*
 * Reports a foreground or background code for the app and builds sets of field-key names grouped
 * by record kind. foregroundState reads Foreground on every call and keeps no state of its own.
 * initKeySets first sets the shared static enabled flag and later reads it when building the push
 * sets. StringSets.addEach adds keys four at a time, and each group lives in its own HashSet.
 */
package app.logging;

import android.os.SystemClock;

import com.selrovel.protocol.android.Foreground;

import java.util.HashSet;
import java.util.UUID;

public final class TraceFields {
    /**
     * Public and writable from any class; initKeySets sets it to true at its start and reads it
     * again when it builds the push sets.
     */
    public static boolean enabled = true;

    /** A fresh random id that follows one request or push through the logs. */
    public static String newTraceId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // "0" in foreground, "3" after more than five minutes in background, else "1"
    public static String foregroundState() {
        // The isForeground flag on the Foreground instance decides the first case by itself; the
        // lastBackgroundTime check below runs only when it is false.
        if (Foreground.getInstance().isForeground) {
            return "0";
        }
        Foreground foreground = Foreground.getInstance();
        // lastBackgroundTime is subtracted from SystemClock.elapsedRealtime, and 300000 ms is five
        // minutes; when lastBackgroundTime is zero or negative the gap counts as 0, so the result
        // is "1". Example: lastBackgroundTime = 1000000 with a clock of 1400000 gives 400000,
        // which exceeds 300000 and yields "3"; a clock of 1200000 gives 200000 and yields "1".
        if ((foreground.lastBackgroundTime > 0L ? SystemClock.elapsedRealtime() - foreground.lastBackgroundTime : 0L) > 300000L) {
            return "3";
        }
        return "1";
    }

    /**
     * Each group is a separate HashSet, so a key such as p_main, bg or ver can sit in several
     * groups at once; insertion order has no meaning inside a set.
     */
    public static void initKeySets() {
        enabled = true;
        HashSet<String> traceKeys = new HashSet<>();
        traceKeys.add("type");
        traceKeys.add("uri");
        traceKeys.add("chan");
        traceKeys.add("code");
        traceKeys.add("bg");
        // Each addEach call adds all four arguments, so the trace group ends with sixteen keys.
        StringSets.addEach(traceKeys, "flag", "ver", "ret", "p_main");
        StringSets.addEach(traceKeys, "is_send", "network_con", "con_status", "client");
        traceKeys.add("local");
        traceKeys.add("launch_flag");
        traceKeys.add("header");
        // This group holds twelve names, made up of those ending in cost or len plus binder_send
        // and binder_recv, kept apart from the descriptive trace keys above.
        HashSet<String> costKeys = new HashSet<>();
        costKeys.add("cost");
        StringSets.addEach(costKeys, "req_len", "res_len", "create_cost", "pending_cost");
        StringSets.addEach(costKeys, "network_cost", "callback_cost", "total_cost", "len");
        costKeys.add("binder_send");
        costKeys.add("binder_recv");
        costKeys.add("header_len");
        HashSet<String> bizKeys = new HashSet<>();
        bizKeys.add("p_main");
        StringSets.addEach(bizKeys, "type", "mime", "chan", "code");
        bizKeys.add("bg");
        HashSet<String> costOnlyKeys = new HashSet<>();
        costOnlyKeys.add("cost");
        costOnlyKeys.add("len");
        HashSet<String> connectKeys = new HashSet<>();
        connectKeys.add("p_main");
        StringSets.addEach(connectKeys, "type", "code", "bg", "ip");
        StringSets.addEach(connectKeys, "ip_addr", "stack", "strategy", "ipv6");
        StringSets.addEach(connectKeys, "conn", "ver", "build_type", "tag");
        connectKeys.add("protocol");
        HashSet<String> netTypeKeys = new HashSet<>();
        netTypeKeys.add("cost");
        netTypeKeys.add("ptcp");
        netTypeKeys.add("tcp");
        netTypeKeys.add("lws");
        netTypeKeys.add("ping");
        netTypeKeys.add("reg");
        netTypeKeys.add("build");
        HashSet<String> netLogKeys = new HashSet<>();
        StringSets.addEach(netLogKeys, "p_main", "type", "uri", "chan");
        netLogKeys.add("code");
        netLogKeys.add("http_code");
        netLogKeys.add("http_status");
        netLogKeys.add("bg");
        HashSet<String> connLengthKeys = new HashSet<>();
        connLengthKeys.add("cost");
        connLengthKeys.add("len");
        // Link-strategy keys follow the s_N_code and s_N_chan pattern, including the nested s_4_1
        // and s_4_3 forms; strategyCostKeys below uses the same numbering for its cost names.
        HashSet<String> linkStrategyKeys = new HashSet<>();
        linkStrategyKeys.add("p_main");
        linkStrategyKeys.add("ver");
        StringSets.addEach(linkStrategyKeys, "uri", "s_1_code", "s_2_code", "s_3_chan");
        StringSets.addEach(linkStrategyKeys, "s_3_code", "s_4_code", "s_4_3_code", "s_4_1_code");
        linkStrategyKeys.add("bg");
        linkStrategyKeys.add("chan");
        linkStrategyKeys.add("s_4_1_chan");
        linkStrategyKeys.add("s_4_3_chan");
        HashSet<String> strategyCostKeys = new HashSet<>();
        StringSets.addEach(strategyCostKeys, "s_1_cost", "s_2_cost", "s_3_cost", "s_4_cost");
        strategyCostKeys.add("s_4_3_cost");
        strategyCostKeys.add("s_4_1_cost");
        HashSet<String> utlsKeys = new HashSet<>();
        utlsKeys.add("p_main");
        utlsKeys.add("ver");
        StringSets.addEach(utlsKeys, "uri", "chan", "bg", "fc_type");
        utlsKeys.add("fc_desc");
        HashSet<String> requestNumKeys = new HashSet<>();
        requestNumKeys.add("request_num");
        HashSet<String> pushkeys;
        // enabled was set to true at the start of this method, so this selects the first branch
        // unless something else changed it in between. Both branches give pushkeys the same two
        // keys, ret and bg; only the first also builds combKeys and pushEventKeys.
        if (TraceFields.enabled) {
            pushkeys = new HashSet<>();
            pushkeys.add("ret");
            pushkeys.add("bg");
            HashSet<String> combKeys = new HashSet<>();
            combKeys.add("cost");
            HashSet<String> pushEventKeys = new HashSet<>();
            pushEventKeys.add("type");
            pushEventKeys.add("uri");
            StringSets.addEach(pushEventKeys, "code", "bg", "flag", "ver");
            pushEventKeys.add("p_main");
        } else {
            pushkeys = new HashSet<>();
            pushkeys.add("ret");
            pushkeys.add("bg");
        }
        HashSet<String> pushCompressibleKeys = new HashSet<>();
        pushCompressibleKeys.add("cost");
        HashSet<String> uploadkeys = new HashSet<>();
        uploadkeys.add("p_main");
        uploadkeys.add("ver");
        uploadkeys.add("bg");
        uploadkeys.add("tag");
        uploadkeys.add("con_status");
        uploadkeys.add("auth_status");
        uploadkeys.add("code");
        HashSet<String> uploadCostKeys = new HashSet<>();
        uploadCostKeys.add("cost");
        HashSet<String> startupkeys = new HashSet<>();
        startupkeys.add("p_main");
        startupkeys.add("ver");
        startupkeys.add("ret");
        startupkeys.add("type");
        HashSet<String> earlyKeys = new HashSet<>();
        earlyKeys.add("cost");
        earlyKeys.add("len");
        HashSet<String> bizPushkeys = new HashSet<>();
        bizPushkeys.add("p_main");
        bizPushkeys.add("ver");
        bizPushkeys.add("client");
        HashSet<String> reserved = new HashSet<>();
        // The scene, action and reason names go here, while qoe_level and the fence_* measure
        // names go into bbaQualityNumKeys.
        HashSet<String> bbaQualitykeys = new HashSet<>();
        StringSets.addEach(bbaQualitykeys, "scene", "ret", "qoe_net_id", "qoe_reason");
        bbaQualitykeys.add("fence_scene");
        bbaQualitykeys.add("fence_action");
        HashSet<String> bbaQualityNumKeys = new HashSet<>();
        bbaQualityNumKeys.add("qoe_level");
        bbaQualityNumKeys.add("fence_es_interval");
        bbaQualityNumKeys.add("fence_es_lags_duration");
        bbaQualityNumKeys.add("fence_prob");
    }
}
