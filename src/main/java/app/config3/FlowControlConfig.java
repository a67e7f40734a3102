/*
 * Builds per-path request limits from a JSON string stored in device preferences under
 * "lwp_flow_control_config". parseConfig loads it once into static state: per-URL rules, a
 * wildcard "*" rule, and whitelist and blacklist path sets that also keep a few built-in
 * whitelisted paths. buildLimits triggers that load when needed and turns the state into a fresh
 * map from path to LimitState. It applies rules, then the whitelist, then the wildcard, then the
 * blacklist, so later steps adjust entries made by earlier ones. A non-null wildcardRule marks the
 * load as done.
 */
package app.config3;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import app.deviceinfo.DeviceInfo;
import app.deviceinfo.StringUtils2;

import app.logging.LwpLog;
import app.logging.StringSets;

import app.lwp.support.LwpFeatureConfig;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class FlowControlConfig {
    /**
     * Seeded by the static block and extended by parseConfig; nothing here removes entries, so
     * they only accumulate.
     */
    public static final HashSet whitelist = new HashSet();
    public static final HashSet blacklist = new HashSet();
    /**
     * Fallback used as wildcardRule when no preference is stored or no "*" rule is parsed;
     * buildLimits adds no "*" entry while it is in use.
     */
    public static final RuleConfig defaultRule = new RuleConfig();
    /**
     * Null until parseConfig completes; volatile so the unsynchronized null check in buildLimits
     * sees the published value.
     */
    public static volatile RuleConfig wildcardRule = null;
    /**
     * Non-wildcard rules keyed by URL; stays null when none are configured, and a later rule with
     * the same URL replaces an earlier one.
     */
    public static HashMap rules = null;

    public static final class RuleConfig {
        public final String url;
        public long timeWindow;
        public int frequencyLimit;
        public int queueLimit;

        /**
         * Defaults are a 60000 ms window, 40 requests per window and a queue limit of 40.
         */
        public RuleConfig() {
            this.timeWindow = 60000;
            this.frequencyLimit = 40;
            this.queueLimit = 40;
            this.url = null;
        }

        public RuleConfig(String str, long j, int i, int i2) {
            this.timeWindow = 60000;
            this.frequencyLimit = 40;
            this.queueLimit = 40;
            this.url = str;
            // Raises values to minimums: for example (url, 10000, 0, 5) yields a 30000 ms window,
            // a frequency limit of 1 and a queue limit of 5.
            this.timeWindow = j < 30000 ? 30000 : j;
            this.frequencyLimit = i < 1 ? 1 : i;
            this.queueLimit = i2 < 1 ? 1 : i2;
        }
    }

    /**
     * Per-path result of buildLimits; remaining is set to -1 for whitelisted paths, and limited is
     * set for blacklisted ones.
     */
    public static final class LimitState {
        public int remaining;
        public boolean limited;

        public LimitState(int i, boolean z) {
            this.remaining = i;
            this.limited = z;
        }
    }

    static {
        StringSets.addEach(whitelist, "/r/FileDown/get", "/r/FileUpload/frag", "/up/frag", "/r/Adaptor/Translate/translate");
        whitelist.add("/r/TranslateI/translate");
        whitelist.add("/r/RealTimeSpeechTranslate/frag");
    }

    /**
     * Returns a new map on every call, so callers may change the LimitState objects without
     * touching the static configuration.
     */
    public static HashMap buildLimits() {
        if (wildcardRule == null) {
            parseConfig();
        }
        HashMap hashMap = new HashMap();
        if (rules != null && !rules.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) rules.entrySet()) {
                String str = (String) entry.getKey();
                RuleConfig ruleConfig = (RuleConfig) entry.getValue();
                // For example, a rule of 40 requests per 120000 ms gives 40 * 60000 / 120000 = 20.
                if (!(StringUtils2.isEmpty(str) || ruleConfig == null)) {
                    // Allowed requests per minute for this rule's time window.
                    hashMap.put(str, new LimitState((int) (ruleConfig.frequencyLimit * 60000 / ruleConfig.timeWindow), false));
                }
            }
        }
        if (!whitelist.isEmpty()) {
            Iterator it = whitelist.iterator();
            while (it.hasNext()) {
                String str2 = (String) it.next();
                if (!StringUtils2.isEmpty(str2)) {
                    LimitState limitState = (LimitState) hashMap.get(str2);
                    // A whitelisted path that has its own rule keeps that entry but gets remaining
                    // -1; other whitelisted paths get a fresh entry with -1.
                    if (limitState != null) {
                        limitState.remaining = -1;
                    } else {
                        limitState = new LimitState(-1, false);
                    }
                    hashMap.put(str2, limitState);
                }
            }
        }
        LimitState limitState2 = null;
        // The "*" entry is added only when a parsed wildcard rule has replaced the default; the
        // rate of 40 is used only if wildcardRule is still null here.
        if (defaultRule != wildcardRule) {
            int i;
            RuleConfig ruleConfig2 = wildcardRule;
            if (ruleConfig2 != null) {
                i = (int) (ruleConfig2.frequencyLimit * 60000 / ruleConfig2.timeWindow);
            } else {
                i = 40;
            }
            limitState2 = new LimitState(i, false);
            hashMap.put("*", limitState2);
        }
        // The blacklist runs last, so a path that is also whitelisted keeps remaining -1 and only
        // gains the limited flag.
        if (!blacklist.isEmpty()) {
            Iterator it2 = blacklist.iterator();
            while (it2.hasNext()) {
                String str3 = (String) it2.next();
                if (!StringUtils2.isEmpty(str3)) {
                    LimitState limitState3 = (LimitState) hashMap.get(str3);
                    if (limitState3 != null) {
                        limitState3.limited = true;
                    } else {
                        // Blacklisted paths without an entry take the wildcard rate, or 0 when no
                        // "*" entry was made.
                        limitState3 = new LimitState(limitState2 != null ? limitState2.remaining : 0, true);
                    }
                    hashMap.put(str3, limitState3);
                }
            }
        }
        return hashMap;
    }

    /**
     * Loads the preference at most once: after wildcardRule is set, the early return makes repeat
     * calls no-ops.
     */
    public static synchronized void parseConfig() {
        synchronized (FlowControlConfig.class) {
            if (wildcardRule != null) {
                return;
            }
            Boolean routeSaveOpt = LwpFeatureConfig.routeSaveOptEnabled;
            String prefDirect = DeviceInfo.getPrefDirect("lwp_flow_control_config", "");
            // With no stored string, rules stays null and only the built-in whitelist and the
            // default wildcard apply.
            if (TextUtils.isEmpty(prefDirect)) {
                wildcardRule = defaultRule;
                return;
            }
            RuleConfig parsedWildcard = null;
            try {
                int i;
                JSONObject jSONObject = new JSONObject(prefDirect);
                JSONArray optJSONArray = jSONObject.optJSONArray("configs");
                if (optJSONArray != null) {
                    int length = optJSONArray.length();
                    for (i = 0; i < length; i++) {
                        JSONObject jSONObject2 = optJSONArray.getJSONObject(i);
                        if (jSONObject2 != null) {
                            RuleConfig parseRule = parseRule(jSONObject2);
                            if (parseRule != null) {
                                // A "*" rule becomes the wildcard; if several appear, the last one
                                // wins.
                                if ("*".equals(parseRule.url)) {
                                    parsedWildcard = parseRule;
                                } else {
                                    if (rules == null) {
                                        rules = new HashMap();
                                    }
                                    rules.put(parseRule.url, parseRule);
                                }
                            }
                        }
                    }
                }
                // The variable is reused to hold "1", which the "callstack" field must equal for
                // app.flowcontrol.FlowControlConfig.callstackEnabled to be set.
                prefDirect = "1";
                JSONArray optJSONArray2 = jSONObject.optJSONArray("whitelist");
                if (optJSONArray2 != null) {
                    int length2 = optJSONArray2.length();
                    for (i = 0; i < length2; i++) {
                        String optString = optJSONArray2.optString(i);
                        if (optString != null) {
                            whitelist.add(optString);
                        }
                    }
                }
                JSONArray optJSONArray3 = jSONObject.optJSONArray("blacklist");
                if (optJSONArray3 != null) {
                    int length3 = optJSONArray3.length();
                    for (i = 0; i < length3; i++) {
                        String optString2 = optJSONArray3.optString(i);
                        if (optString2 != null) {
                            blacklist.add(optString2);
                        }
                    }
                }
                if (prefDirect.equals(jSONObject.optString("callstack"))) {
                    app.flowcontrol.FlowControlConfig.enabled = true;
                }
            } catch (JSONException e) {
                LwpLog.logError("[LocalFlowControlConfig]parseConfig error. " + e.toString());
            }
            // Guarantees wildcardRule is non-null when this method returns, which is what marks
            // the config as loaded.
            wildcardRule = parsedWildcard != null ? parsedWildcard : defaultRule;
        }
    }

    /**
     * Accepts only URLs that start with "/" or equal "*"; missing numeric fields read as 0 and are
     * then raised to the constructor's minimums.
     */
    public static RuleConfig parseRule(JSONObject jSONObject) {
        String optString = jSONObject.optString("fc_url");
        if (TextUtils.isEmpty(optString) || !(optString.startsWith("/") || "*".equals(optString))) {
            return null;
        }
        long optInt = (long) jSONObject.optInt("fc_frequency_limit_time");
        int optInt2 = jSONObject.optInt("fc_frequency_limit_num");
        return new RuleConfig(optString, optInt, optInt2, jSONObject.optInt("fc_queue_limit_num"));
    }
}
