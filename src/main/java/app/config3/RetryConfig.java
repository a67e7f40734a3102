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

        public RetryPolicy2(int times, List<RetryStrategy> strategies) {
            this.times = times;
            this.strategies = strategies;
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

        public RetryStrategy(long delay, SendConfig send) {
            this.delay = delay;
            this.send = send;
        }
    }

    public static final class SendConfig {
        public final int lwp;
        public final int quic;

        public SendConfig() {
            this(0, 0);
        }

        public SendConfig(int lwp, int quic) {
            this.lwp = lwp;
            this.quic = quic;
        }
    }

    // Lookups try the "parent/leaf" key of a path first, then "parent/*", then "*/*".
    public static final class RetryRules {
        /**
         * Returns null for null input or if any exception is thrown while reading; otherwise each
         * missing field takes its JSON default.
         */
        public static RetryConfig parse(JSONObject json) {
            RetryConfig retryConfig = null;
            if (json == null) {
                return null;
            }
            try {
                // Enabled only when the "enable" value reads as the string "1"; any other value,
                // or none, gives false.
                boolean enabled = "1".equals(json.optString("enable"));
                // A missing timeout gives -1, which getDelay treats as unset.
                long timeout = json.optLong("timeout", -1);
                JSONObject retryJson = json.optJSONObject("retry");
                RetryPolicy2 retry;
                if (retryJson != null) {
                    // A missing "times" reads as 0, and getStrategy then returns null.
                    int times = retryJson.optInt("times");
                    JSONArray strategiesJson = retryJson.optJSONArray("strategies");
                    ArrayList<RetryStrategy> strategies;
                    if (strategiesJson != null) {
                        strategies = new ArrayList<>(strategiesJson.length());
                        for (int i = 0; i < strategiesJson.length(); i++) {
                            JSONObject strategyJson = strategiesJson.optJSONObject(i);
                            // Non-object entries are skipped, so list positions can differ from
                            // positions in the JSON array.
                            if (strategyJson != null) {
                                long delay = strategyJson.optLong("delay");
                                JSONObject sendJson = strategyJson.optJSONObject("send");
                                SendConfig send;
                                if (sendJson != null) {
                                    send = new SendConfig(sendJson.optInt("lwp"), sendJson.optInt("quic"));
                                } else {
                                    send = null;
                                }
                                strategies.add(new RetryStrategy(delay, send));
                            }
                        }
                    } else {
                        strategies = null;
                    }
                    retry = new RetryPolicy2(times, strategies);
                } else {
                    retry = null;
                }
                retryConfig = new RetryConfig(enabled, timeout, retry);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return retryConfig;
        }

        public static RetryConfig findConfig(String path, Map map) {
            if (map != null && !map.isEmpty() && !TextUtils.isEmpty(path)) {
                String[] split = path.split("/");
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

        public static boolean isEnabledFor(String path, Map map) {
            if (map != null && !map.isEmpty() && !TextUtils.isEmpty(path)) {
                String[] split = path.split("/");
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
        public static long getTimeout(String path, HashMap map) {
            long delay = -1;
            if (map != null && !map.isEmpty() && !TextUtils.isEmpty(path)) {
                String[] split = path.split("/");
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
        public static long getDelay(RetryConfig retryConfig, int attempt) {
            // Example: timeout 5000 with strategies of delay 1000 and 2000 (times above 0) gives
            // 5000 for attempt 0, 2000 for attempt 1 and 2000 for attempt 5; with timeout -1,
            // attempt 0 gives 1000. A null config or a negative attempt gives -1.
            long delay = -1;
            if (retryConfig != null && attempt >= 0) {
                if (attempt == 0) {
                    long timeout = retryConfig.timeout;
                    if (timeout >= 0) {
                        delay = timeout;
                    }
                }
                // Also reached at attempt 0 when the timeout is negative, so the first strategy's
                // delay is used then.
                if (delay < 0) {
                    RetryStrategy strategy = getStrategy(retryConfig, attempt);
                    if (strategy != null) {
                        delay = strategy.delay;
                    }
                }
            }
            return delay;
        }

        // Attempts past the end of the list reuse the last strategy.
        public static RetryStrategy getStrategy(RetryConfig retryConfig, int attempt) {
            RetryStrategy retryStrategy = null;
            if (retryConfig != null && attempt >= 0) {
                RetryPolicy2 retry = retryConfig.retry;
                // A null policy, times of 0 or less, or a null or empty list all yield null.
                if (retry != null && retry.times > 0) {
                    List<RetryStrategy> strategies = retry.strategies;
                    if (strategies != null && !strategies.isEmpty()) {
                        int size = retryConfig.retry.strategies.size();
                        // With two strategies, attempt 1 uses index 1, and attempt 4 also uses
                        // index 1.
                        if (attempt < size) {
                            retryStrategy = retryConfig.retry.strategies.get(attempt);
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

    public RetryConfig(boolean enabled, long timeout, RetryPolicy2 retry) {
        this.enabled = enabled;
        this.timeout = timeout;
        this.retry = retry;
    }

}
