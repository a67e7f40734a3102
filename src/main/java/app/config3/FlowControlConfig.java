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

        public RuleConfig(String url, long timeWindow, int frequencyLimit, int queueLimit) {
            this.timeWindow = 60000;
            this.frequencyLimit = 40;
            this.queueLimit = 40;
            this.url = url;
            // Raises values to minimums: for example (url, 10000, 0, 5) yields a 30000 ms window,
            // a frequency limit of 1 and a queue limit of 5.
            this.timeWindow = timeWindow < 30000 ? 30000 : timeWindow;
            this.frequencyLimit = frequencyLimit < 1 ? 1 : frequencyLimit;
            this.queueLimit = queueLimit < 1 ? 1 : queueLimit;
        }
    }

    /**
     * Per-path result of buildLimits; remaining is set to -1 for whitelisted paths, and limited is
     * set for blacklisted ones.
     */
    public static final class LimitState {
        public int remaining;
        public boolean limited;

        public LimitState(int remaining, boolean limited) {
            this.remaining = remaining;
            this.limited = limited;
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
        HashMap limits = new HashMap();
        if (rules != null && !rules.isEmpty()) {
            for (Map.Entry entry : (Set<Map.Entry>) rules.entrySet()) {
                String path = (String) entry.getKey();
                RuleConfig rule = (RuleConfig) entry.getValue();
                // For example, a rule of 40 requests per 120000 ms gives 40 * 60000 / 120000 = 20.
                if (!(StringUtils2.isEmpty(path) || rule == null)) {
                    // Allowed requests per minute for this rule's time window.
                    limits.put(path, new LimitState((int) (rule.frequencyLimit * 60000 / rule.timeWindow), false));
                }
            }
        }
        if (!whitelist.isEmpty()) {
            Iterator it = whitelist.iterator();
            while (it.hasNext()) {
                String path = (String) it.next();
                if (!StringUtils2.isEmpty(path)) {
                    LimitState limitState = (LimitState) limits.get(path);
                    // A whitelisted path that has its own rule keeps that entry but gets remaining
                    // -1; other whitelisted paths get a fresh entry with -1.
                    if (limitState != null) {
                        limitState.remaining = -1;
                    } else {
                        limitState = new LimitState(-1, false);
                    }
                    limits.put(path, limitState);
                }
            }
        }
        LimitState wildcardLimit = null;
        // The "*" entry is added only when a parsed wildcard rule has replaced the default; the
        // rate of 40 is used only if wildcardRule is still null here.
        if (defaultRule != wildcardRule) {
            int wildcardRate;
            RuleConfig wildcard = wildcardRule;
            if (wildcard != null) {
                wildcardRate = (int) (wildcard.frequencyLimit * 60000 / wildcard.timeWindow);
            } else {
                wildcardRate = 40;
            }
            wildcardLimit = new LimitState(wildcardRate, false);
            limits.put("*", wildcardLimit);
        }
        // The blacklist runs last, so a path that is also whitelisted keeps remaining -1 and only
        // gains the limited flag.
        if (!blacklist.isEmpty()) {
            Iterator it = blacklist.iterator();
            while (it.hasNext()) {
                String path = (String) it.next();
                if (!StringUtils2.isEmpty(path)) {
                    LimitState limitState = (LimitState) limits.get(path);
                    if (limitState != null) {
                        limitState.limited = true;
                    } else {
                        // Blacklisted paths without an entry take the wildcard rate, or 0 when no
                        // "*" entry was made.
                        limitState = new LimitState(wildcardLimit != null ? wildcardLimit.remaining : 0, true);
                    }
                    limits.put(path, limitState);
                }
            }
        }
        return limits;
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
                JSONObject config = new JSONObject(prefDirect);
                JSONArray configs = config.optJSONArray("configs");
                if (configs != null) {
                    int length = configs.length();
                    for (i = 0; i < length; i++) {
                        JSONObject ruleJson = configs.getJSONObject(i);
                        if (ruleJson != null) {
                            RuleConfig rule = parseRule(ruleJson);
                            if (rule != null) {
                                // A "*" rule becomes the wildcard; if several appear, the last one
                                // wins.
                                if ("*".equals(rule.url)) {
                                    parsedWildcard = rule;
                                } else {
                                    if (rules == null) {
                                        rules = new HashMap();
                                    }
                                    rules.put(rule.url, rule);
                                }
                            }
                        }
                    }
                }
                // The variable is reused to hold "1", which the "callstack" field must equal for
                // app.flowcontrol.FlowControlConfig.callstackEnabled to be set.
                prefDirect = "1";
                JSONArray whitelistJson = config.optJSONArray("whitelist");
                if (whitelistJson != null) {
                    int whitelistLength = whitelistJson.length();
                    for (i = 0; i < whitelistLength; i++) {
                        String path = whitelistJson.optString(i);
                        if (path != null) {
                            whitelist.add(path);
                        }
                    }
                }
                JSONArray blacklistJson = config.optJSONArray("blacklist");
                if (blacklistJson != null) {
                    int blacklistLength = blacklistJson.length();
                    for (i = 0; i < blacklistLength; i++) {
                        String path = blacklistJson.optString(i);
                        if (path != null) {
                            blacklist.add(path);
                        }
                    }
                }
                if (prefDirect.equals(config.optString("callstack"))) {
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
    public static RuleConfig parseRule(JSONObject json) {
        String url = json.optString("fc_url");
        if (TextUtils.isEmpty(url) || !(url.startsWith("/") || "*".equals(url))) {
            return null;
        }
        long timeWindow = json.optInt("fc_frequency_limit_time");
        int frequencyLimit = json.optInt("fc_frequency_limit_num");
        return new RuleConfig(url, timeWindow, frequencyLimit, json.optInt("fc_queue_limit_num"));
    }
}
