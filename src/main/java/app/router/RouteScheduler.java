/*
 * Chooses server URIs for connections by asking a RouterManager engine, and applies route commands
 * that arrive as topic messages. Construction builds the engine from the resolver config and,
 * unless told not to, queues its init on the task executor, so queries can run before init has
 * finished. selectUri and getUris use one of two lookup modes depending on engine.isAvailable().
 * For connection types other than MASTER and SLAVER they fall back to a fixed QUIC address.
 * dispatch can clear the engine's routes or replace them with URIs parsed from the message.
 */
package app.router;

import android.text.TextUtils;

import app.deviceinfo.StringUtils2;
import app.logging.LwpLog;
import app.lwp.transport.ConnectionType;
import app.scheduler.TaskExecutor;
import callback.ResultCallback;
import connection.ResolverConfig;
import push.TopicRouter;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RouteScheduler implements TopicRouter.TopicHandler {

    public final ResolverConfig config;
    public final TaskExecutor executor;

    /**
     * Public and reassigned by createCopy; every query reads it at call time.
     */
    public RouterManager engine;

    static {
        // Lets HttpURLConnection send headers it normally refuses, such as Host; this is set
        // process-wide when the class loads.
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
    }

    /**
     * No-op RouterCallback for callers that need a callback but ignore the outcome.
     */
    public static class EmptyListener implements RouterManager.RouterCallback {
        @Override
        public final void onSuccess() {
        }

        @Override
        public void onFailure(String reason) {
        }
    }


    /**
     * Handles "refresh" (reset the routes) and "uris a;b;c" (replace the routes with the given URIs).
     */
    @Override
    public final void dispatch(String message, ResultCallback<String> cb) {
        // The reply goes to the callback first, for every message, even one that matches neither
        // command.
        cb.apply("refresh aladdin");

        if ("refresh".equals(message)) {
            // Resets the engine: routes are cleared and an LWP lookup is requested.
            engine.clear();
            engine.requestLookup(false);
        } else if (!TextUtils.isEmpty(message) && message.startsWith("uris ")) {
            List<String> uris = Arrays.asList(message.replace("uris ", "").split(";"));
            ArrayList<Vip> vips = new ArrayList<>();
            if (uris != null) {
                for (String entry : uris) {
                    Vip vip = null;
                    try {
                        if (!StringUtils2.isEmpty(entry)) {
                            // Each entry is trimmed and gets expiry 0 and ipv6 false.
                            vip = new Vip(URI.create(entry.trim()), 0L, false);
                        }
                    } catch (Exception e) {
                        // A malformed entry makes URI.create throw; it is logged and skipped, and
                        // the rest of the list is still parsed.
                        LwpLog.logErrorWithThrowable("[Aladdin] toVips " + entry, e);
                    }
                    if (vip != null) {
                        vips.add(vip);
                    }
                }
            }
            // Routes are replaced only when at least one entry parsed, so a message whose entries
            // all fail leaves the current routes in place.
            if(!vips.isEmpty()){
                engine.clear();
                engine.updateVips(vips);
            }
        }
    }

    public RouteScheduler(TaskExecutor executor, ResolverConfig config) {
        this(executor, config, true);
    }

    /**
     * With required false no init is queued; createCopy relies on this because it discards this
     * router.
     */
    public RouteScheduler(TaskExecutor executor, ResolverConfig config, boolean required) {
        this.executor = executor;
        this.config = config;
        this.engine = RouterFactory.createRouter(config);
        if (required) postInit(executor, engine, "load-lwp-route");
    }

    /**
     * Runs engine.init() on the executor under the given task name; any Throwable is swallowed, so
     * a failed init is not reported here.
     */
    public static void postInit(TaskExecutor exec, final RouterManager engine, String taskName) {
        exec.execute(new TaskExecutor.Task(taskName) {
            @Override
            public final void run() {
                try {
                    engine.init();
                } catch (Throwable ignored) {
                }
            }
        });
    }

    /**
     * Shares this scheduler's executor and config but is backed by an AladdinRouter whose init
     * is queued as load-common-route; returns null if anything throws.
     */
    public final RouteScheduler createCopy() {
        try {
            RouteScheduler copy = new RouteScheduler(executor, config, false);
            copy.engine = null;
            copy.engine = new AladdinRouter(config);
            postInit(executor, copy.engine, "load-common-route");
            return copy;
        } catch (Throwable e) {
            LwpLog.logErrorWithThrowable("Dump schedule engine exp ", e);
        }
        return null;
    }

    public final void addListener(EmptyListener listener) {
        // Wraps the caller's listener in a RouteListener tied to this scheduler before registering
        // it with the engine.
        engine.onConfigChanged(new RouteListener(this, listener));
    }

    public final URI selectUri(ConnectionType type) {
        URI fallback = null;
        // When available, the engine is queried by connection type; otherwise by a boolean that is
        // true only for SLAVER.
        if (engine.isAvailable()) {
            Vip vip = null;
            // Up to three attempts, stopping at the first non-null Vip.
            for (int i = 0; i < 3; i++) {
                vip = engine.getBestVipOfType(type);
                if (vip != null) {
                    break;
                }
            }
            if (vip != null && vip.uri != null) {
                return vip.uri;
            }
            // A fallback exists only for types other than SLAVER and MASTER when config is set;
            // for example, MASTER with no Vip returns null.
            if (type != ConnectionType.SLAVER && type != ConnectionType.MASTER && config != null) {
                fallback = URI.create("lws://quic.example:443");
            }
            return fallback;
        }

        Vip vip = null;
        for (int i = 0; i < 3; i++) {
            vip = engine.getBestVip(type == ConnectionType.SLAVER);
            if (vip != null) break;
        }
        // In this branch fallback is still null, so no usable Vip means null.
        return vip != null && vip.uri != null ? vip.uri : fallback;
    }

    public final List<URI> getUris(ConnectionType type) {
        if (engine.isAvailable()) {
            List<Vip> vips = engine.getSuitableVipsOfType(type);
            if (vips == null || vips.isEmpty()) {
                // Never returns an empty list: with no Vips the result is a fixed-size one-element
                // list holding the fallback or null.
                return Arrays.asList(new URI[]{type != ConnectionType.SLAVER && type != ConnectionType.MASTER && config != null
                        ? URI.create("lws://quic.example:443") : null});
            }
            List<URI> result = new ArrayList<>(vips.size());
            for (Vip vip : vips) {
                // Null Vips are skipped, but a Vip whose uri is null still adds a null entry.
                if (vip == null) continue;
                result.add(vip.uri);
            }
            return result;
        }

        List<Vip> vips = engine.getSuitableVips(type == ConnectionType.SLAVER);
        if (vips == null || vips.isEmpty()) {
            // One-element list holding null, matching the shape of the fallback case above.
            return Arrays.asList(new URI[]{null});
        }
        List<URI> result = new ArrayList<>(vips.size());
        for (Vip vip : vips) {
            if (vip == null) continue;
            result.add(vip.uri);
        }
        return result;
    }


}
