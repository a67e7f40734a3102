/*
 * Holds per-path retry settings parsed from JSON and resolves them for a request path.
 * RetryRules.parse turns one JSON object into a RetryConfig with an enable flag, an optional
 * timeout and an optional retry policy made of ordered strategies. Callers keep configs in a map
 * keyed by two-segment patterns. findConfig, isEnabledFor and getTimeout each look a path up in
 * that map, while getDelay and getStrategy choose values for a given attempt index.
 */
package app.config3;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.deviceinfo.StringUtils2;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RetryConfig {
    /**
     * Null when the JSON had no "retry" object, in which case getStrategy returns null.
     */
    public final RetryPolicy2 retry;
    public final boolean enabled;
    /**
     * Set to -1 when absent; a non-negative value overrides the first attempt's delay in getDelay.
     */
    public final long timeout;

    public static final class RetryPolicy2 {
        /**
         * getStrategy uses the strategies only when times is above 0; times does not cap the
         * attempt index.
         */
        public final int times;
        public final List<RetryStrategy> strategies;

        /**
         * Defaults to -1 times and no strategies, for which getStrategy returns null.
         */
        public RetryPolicy2() {
            this(-1, null);
        }

        public RetryPolicy2(int i, List<RetryStrategy> list) {
            this.times = i;
            this.strategies = list;
        }
    }

    public static final class RetryStrategy {
        public final long delay;
        /**
         * Null when the strategy's JSON lacked a "send" object.
         */
        public final SendConfig send;

        public RetryStrategy() {
            this(-1, new SendConfig());
        }

        public RetryStrategy(long j, SendConfig sendConfig) {
            this.delay = j;
            this.send = sendConfig;
        }
    }

    public static final class SendConfig {
        public final int lwp;
        public final int quic;

        public SendConfig() {
            this(0, 0);
        }

        public SendConfig(int i, int i2) {
            this.lwp = i;
            this.quic = i2;
        }
    }

    // Lookups try the "parent/leaf" key of a path first, then "parent/*", then "*/*".
    public static final class RetryRules {
        /**
         * Returns null for null input or if any exception is thrown while reading; otherwise each
         * missing field takes its JSON default.
         */
        public static RetryConfig parse(JSONObject jSONObject) {
            RetryConfig retryConfig = null;
            if (jSONObject == null) {
                return null;
            }
            try {
                // Enabled only when the "enable" value reads as the string "1"; any other value,
                // or none, gives false.
                boolean equals = "1".equals(jSONObject.optString("enable"));
                // A missing timeout gives -1, which getDelay treats as unset.
                long optLong = jSONObject.optLong("timeout", -1);
                JSONObject optJSONObject2 = jSONObject.optJSONObject("retry");
                RetryPolicy2 retryPolicy2;
                if (optJSONObject2 != null) {
                    // A missing "times" reads as 0, and getStrategy then returns null.
                    int optInt = optJSONObject2.optInt("times");
                    JSONArray optJSONArray3 = optJSONObject2.optJSONArray("strategies");
                    ArrayList<RetryStrategy> list;
                    if (optJSONArray3 != null) {
                        list = new ArrayList<>(optJSONArray3.length());
                        for (int i = 0; i < optJSONArray3.length(); i++) {
                            JSONObject optJSONObject3 = optJSONArray3.optJSONObject(i);
                            // Non-object entries are skipped, so list positions can differ from
                            // positions in the JSON array.
                            if (optJSONObject3 != null) {
                                long optLong2 = optJSONObject3.optLong("delay");
                                JSONObject optJSONObject4 = optJSONObject3.optJSONObject("send");
                                SendConfig sendConfig;
                                if (optJSONObject4 != null) {
                                    sendConfig = new SendConfig(optJSONObject4.optInt("lwp"), optJSONObject4.optInt("quic"));
                                } else {
                                    sendConfig = null;
                                }
                                list.add(new RetryStrategy(optLong2, sendConfig));
                            }
                        }
                    } else {
                        list = null;
                    }
                    retryPolicy2 = new RetryPolicy2(optInt, list);
                } else {
                    retryPolicy2 = null;
                }
                retryConfig = new RetryConfig(equals, optLong, retryPolicy2);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return retryConfig;
        }

        public static RetryConfig findConfig(String str, Map map) {
            if (map != null && !map.isEmpty() && !TextUtils.isEmpty(str)) {
                String[] split = str.split("/");
                String lastTwoSegments = lastTwoSegments(split);
                if (!TextUtils.isEmpty(lastTwoSegments)) {
                    RetryConfig config = (RetryConfig) map.get(lastTwoSegments);
                    if (config != null) {
                        return config;
                    }
                }
                String wildcardKey = wildcardKey(split);
                if (!TextUtils.isEmpty(wildcardKey)) {
                    RetryConfig config = (RetryConfig) map.get(wildcardKey);
                    if (config != null) {
                        return config;
                    }
                }
                return (RetryConfig) map.get("*/*");
            }
            return null;
        }

        public static boolean isEnabledFor(String str, Map map) {
            if (map != null && !map.isEmpty() && !TextUtils.isEmpty(str)) {
                String[] split = str.split("/");
                String lastTwoSegments = lastTwoSegments(split);
                if (!TextUtils.isEmpty(lastTwoSegments)) {
                    RetryConfig config = (RetryConfig) map.get(lastTwoSegments);
                    if (config != null) {
                        return config.enabled;
                    }
                }
                String wildcardKey = wildcardKey(split);
                if (!TextUtils.isEmpty(wildcardKey)) {
                    RetryConfig config = (RetryConfig) map.get(wildcardKey);
                    if (config != null) {
                        return config.enabled;
                    }
                }
                RetryConfig config = (RetryConfig) map.get("*/*");
                if (config != null) {
                    return config.enabled;
                }
            }
            return false;
        }

        /**
         * Unlike findConfig, a found config whose attempt-0 delay is negative does not end the
         * search; the next key is tried, and -1 is returned if none gives a value.
         */
        public static long getTimeout(String str, HashMap map) {
            long delay = -1;
            if (map != null && !map.isEmpty() && !TextUtils.isEmpty(str)) {
                String[] split = str.split("/");
                String lastTwoSegments = lastTwoSegments(split);
                if (!TextUtils.isEmpty(lastTwoSegments)) {
                    RetryConfig config = (RetryConfig) map.get(lastTwoSegments);
                    if (config != null) {
                        delay = getDelay(config, 0);
                        if (delay >= 0) {
                            return delay;
                        }
                    }
                }
                String wildcardKey = wildcardKey(split);
                if (!TextUtils.isEmpty(wildcardKey)) {
                    RetryConfig config = (RetryConfig) map.get(wildcardKey);
                    if (config != null) {
                        delay = getDelay(config, 0);
                        if (delay >= 0) {
                            return delay;
                        }
                    }
                }
                RetryConfig config = (RetryConfig) map.get("*/*");
                if (config != null) {
                    delay = getDelay(config, 0);
                }
            }
            return delay;
        }

        // Attempt 0 uses the configured timeout when set; otherwise the strategy's delay.
        public static long getDelay(RetryConfig retryConfig, int i) {
            // Example: timeout 5000 with strategies of delay 1000 and 2000 (times above 0) gives
            // 5000 for attempt 0, 2000 for attempt 1 and 2000 for attempt 5; with timeout -1,
            // attempt 0 gives 1000. A null config or a negative attempt gives -1.
            long delay = -1;
            if (retryConfig != null && i >= 0) {
                if (i == 0) {
                    long timeout = retryConfig.timeout;
                    if (timeout >= 0) {
                        delay = timeout;
                    }
                }
                // Also reached at attempt 0 when the timeout is negative, so the first strategy's
                // delay is used then.
                if (delay < 0) {
                    RetryStrategy strategy = getStrategy(retryConfig, i);
                    if (strategy != null) {
                        delay = strategy.delay;
                    }
                }
            }
            return delay;
        }

        // Attempts past the end of the list reuse the last strategy.
        public static RetryStrategy getStrategy(RetryConfig retryConfig, int i) {
            RetryStrategy retryStrategy = null;
            if (retryConfig != null && i >= 0) {
                RetryPolicy2 retry = retryConfig.retry;
                // A null policy, times of 0 or less, or a null or empty list all yield null.
                if (retry != null && retry.times > 0) {
                    List<RetryStrategy> strategies = retry.strategies;
                    if (strategies != null && !strategies.isEmpty()) {
                        int size = retryConfig.retry.strategies.size();
                        // With two strategies, attempt 1 uses index 1, and attempt 4 also uses
                        // index 1.
                        if (i < size) {
                            retryStrategy = retryConfig.retry.strategies.get(i);
                        } else {
                            retryStrategy = retryConfig.retry.strategies.get(size - 1);
                        }
                    }
                }
            }
            return retryStrategy;
        }

        public static String lastTwoSegments(String[] parts) {
            // Needs at least two parts and joins the last two with "/", so ["", "r", "Foo", "bar"]
            // gives "Foo/bar".
            if (parts != null && parts.length >= 2) {
                return StringUtils2.concatenate(parts[parts.length - 2], "/", parts[parts.length - 1]);
            }
            return null;
        }

        public static String wildcardKey(String[] parts) {
            if (parts != null && parts.length >= 2) {
                return StringUtils2.concatenate(parts[parts.length - 2], "/*");
            }
            return null;
        }
    }

    /**
     * Defaults to disabled, a timeout of -1 and no retry policy.
     */
    public RetryConfig() {
        this(false, -1, null);
    }

    public RetryConfig(boolean z, long j, RetryPolicy2 retryPolicy2) {
        this.enabled = z;
        this.timeout = j;
        this.retry = retryPolicy2;
    }

}
