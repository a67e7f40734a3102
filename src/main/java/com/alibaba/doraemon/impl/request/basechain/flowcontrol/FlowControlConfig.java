/*
 * Lazily loads per-path flow-control limits from a remote switch value holding JSON, and answers
 * for a request URL which limits apply and whether that URL is blacklisted. The first getConfig
 * call runs parseConfig, which fills a map of path-specific configs, a common "*" config and the
 * white and black sets; later calls only read them. Lookup falls back from an exact URL match to
 * the common config and then to the built-in defaults. A whitelisted or empty URL gets null, which
 * the strategies treat as no limiting.
 */
package com.alibaba.doraemon.impl.request.basechain.flowcontrol;

import android.text.TextUtils;

import com.alibaba.doraemon.DoraemonSwitch;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlowControlConfig {

    private static final String URL                   = "fc_url";
    private static final String FC_QUEUE_LIMIT_NUM    = "fc_queue_limit_num";
    private static final String FC_FREQUENCY_LIMIT_TIME = "fc_frequency_limit_time";
    private static final String FC_FREQUENCY_LIMIT_NUM  = "fc_frequency_limit_num";

    /**
     * Filled only by parseConfig and never cleared. A URL in the white set is exempt from every
     * strategy, while the black set only decides whether a frequency rejection stops the request.
     */
    private static final Set<String>       FC_WHITE_LIST      = new HashSet<String>();
    private static final Set<String>       FC_BLACK_LIST      = new HashSet<String>();
    private static final Config            DEFAULT_FC_CONFIG  = new Config();
    /**
     * Doubles as the loaded flag: parseConfig keeps running until this is non-null, and it is
     * always non-null once parseConfig returns.
     */
    private static volatile Config         sCommonConfig      = null;
    private static Map<String, Config>     sConfigMap         = null;

    /**
     * Matching is by exact string equality on the whole URL passed in, so a stored "fc_url" key
     * applies only to a URL equal to it.
     */
    public static Config getConfig(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        if (sCommonConfig == null) {
            parseConfig();
        }

        if (FC_WHITE_LIST.contains(url)) {
            return null;
        }

        Config cfg = (sConfigMap == null ? null : sConfigMap.get(url));

        if (cfg == null) {
            cfg = sCommonConfig;
        }

        if (cfg == null) {
            cfg = DEFAULT_FC_CONFIG;
        }
        return cfg;
    }

    public static boolean inBlacklist(String url) {
        return FC_BLACK_LIST.contains(url);
    }

    /**
     * Returns null for entries whose fc_url is empty or is neither "*" nor a string starting with
     * "/", so those entries are dropped. A missing or non-positive number reaches the Config
     * constructor as 0 or less, and the default is kept; for example
     * {"fc_url":"*","fc_frequency_limit_num":5} yields 5 requests per 60000 ms with a queue limit
     * of 10.
     */
    private static Config parse(JSONObject jsonObject) {
        if (jsonObject == null) {
            return null;
        }

        String url = jsonObject.optString(URL);

        if (TextUtils.isEmpty(url) || (!url.startsWith("/") && !"*".equals(url))) {
            return null;
        }

        long time = jsonObject.optInt(FC_FREQUENCY_LIMIT_TIME);
        int fMaxNum = jsonObject.optInt(FC_FREQUENCY_LIMIT_NUM);
        int qMaxNum = jsonObject.optInt(FC_QUEUE_LIMIT_NUM);
        return new Config(url, time, fMaxNum, qMaxNum);
    }

    /**
     * Synchronized, with a re-check of sCommonConfig, so concurrent first callers parse only once.
     * A JSONException stops parsing where it occurs and keeps the entries already read. An empty
     * switch value or an absent "*" entry leaves the common config at the defaults.
     */
    private static synchronized void parseConfig() {
        if (sCommonConfig != null) {
            return;
        }

        String configJson = DoraemonSwitch.getAbKeyString("general",
            "request_flow_control_config_android", "");
        if (TextUtils.isEmpty(configJson)) {
            sCommonConfig = DEFAULT_FC_CONFIG;
            return;
        }

        Config common = null;
        try {
            JSONObject root = new JSONObject(configJson);
            JSONArray array = root.optJSONArray("configs");
            if (array != null) {
                int len = array.length();
                JSONObject object;
                Config config;

                for (int i = 0; i < len; i++) {
                    object = array.getJSONObject(i);
                    if (object == null) continue;

                    config = parse(object);
                    if (config == null) continue;

                    // If several entries use "*" or repeat a path, the later one replaces the
                    // earlier.
                    if ("*".equals(config.url)) {
                        common = config;
                    } else {
                        if (sConfigMap == null) {
                            sConfigMap = new HashMap<String, Config>();
                        }
                        sConfigMap.put(config.url, config);
                    }
                }
            }

            array = root.optJSONArray("whitelist");
            if (array != null) {
                int len = array.length();
                String url = null;
                for (int i = 0; i < len; i++) {
                    url = array.optString(i);
                    if (url == null) continue;
                    FC_WHITE_LIST.add(url);
                }
            }

            array = root.optJSONArray("blacklist");
            if (array != null) {
                int len = array.length();
                String url = null;
                for (int i = 0; i < len; i++) {
                    url = array.optString(i);
                    if (url == null) continue;
                    FC_BLACK_LIST.add(url);
                }
            }
        } catch (JSONException e) {}

        sCommonConfig = (common == null ? DEFAULT_FC_CONFIG : common);
    }

    /**
     * Limits for one path. Each field defaults to 60000 ms, 30 requests and 10 pending requests
     * unless the constructor receives a positive value for it.
     */
    public static class Config {
        private static final long FC_FREQUENCY_TIME_WINDOW = 60 * 1000;
        private static final int  FC_FREQUENCY_NUM         = 30;
        private static final int  FC_QUEUE_LIMIT_NUM       = 10;

        public String url                 = null;
        public long   frequencyLimitTime  = FC_FREQUENCY_TIME_WINDOW;
        public int    frequencyLimitNum   = FC_FREQUENCY_NUM;
        public int    queueLimitNum       = FC_QUEUE_LIMIT_NUM;

        public Config() {}

        public Config(String url, long frequencyLimitTime, int frequencyLimitNum,
                      int queueLimitNum) {
            this.url = url;
            if (frequencyLimitTime > 0) {
                this.frequencyLimitTime = frequencyLimitTime;
            }
            if (frequencyLimitNum > 0) {
                this.frequencyLimitNum = frequencyLimitNum;
            }
            if (queueLimitNum > 0) {
                this.queueLimitNum = queueLimitNum;
            }
        }

    }

}
