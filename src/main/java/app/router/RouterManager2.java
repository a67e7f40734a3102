/*
 * Keeps the client's routing table of server addresses (Vip) for a long-connection type and a
 * short-connection type, per network. Routes come from a lookup that runs either over HTTP or
 * through LwpLookupTask on a lazily created executor. applyResponse stores each result in
 * edgeItems under getEdgeKey and persists it to a per-process JSON file, which init reloads.
 * getBestVip and getSuitableVips call init lazily and prefer the current network's edge. They fall
 * back to the history queues and start a throttled lookup when the edge is missing, expired or
 * lacks IPv6 addresses, while markUriSuccess and markUriFailed feed connection outcomes back by
 * reordering or dropping addresses. Most shared state is guarded by this object's monitor; the
 * lookup throttle and executor creation use the static lock.
 */
package app.router;

import android.os.SystemClock;
import android.text.TextUtils;

import app.crypto.PublicKeyStore;
import app.deviceinfo.DeviceInfo;
import app.deviceinfo.StringUtils2;
import app.headers.ServerTime;
import codec.JsonCodec;
import app.logging.LwpLog;
import app.logging.UdpLogSender;
import app.lwp.support.LwpFeatureConfig;
import app.lwp.transport.ConnectionType;
import app.scheduler.SingleThreadExecutor;
import app.scheduler.TaskExecutor;
import app.scheduler.TaskRunner;
import connection.ResolverConfig;
import com.alibaba.doraemon.Doraemon;
import com.selrovel.protocol.schedule.EdgeItem;
import com.selrovel.protocol.schedule.EdgeItems;
import com.selrovel.protocol.schedule.exception.RetryException;
import net.peldefen.AddressCandidate;
import net.peldefen.DualStackStrategy;
import net.peldefen.IpStackDetector;
import net.peldefen.IpStackStrategy;
import net.peldefen.Ipv4OnlyStrategy;
import net.peldefen.Ipv6OnlyStrategy;
import netmonitor.NetworkState;
import netmonitor.NetworkType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;

public final class RouterManager2 implements RouterManager {
    /**
     * Class-wide monitor that serializes the check-and-set of lastLookupTime in requestLookup and
     * the lazy creation of executor in both lookup paths.
     */
    public static final Object lock = new Object();

    /**
     * Routing entries keyed by getEdgeKey of the network they were fetched on. saveEdgesToCache
     * replaces the whole map when it trims to ten entries, so code should read it through the
     * field each time rather than keep a reference.
     */
    public ConcurrentHashMap<String, EdgeItem> edgeItems = new ConcurrentHashMap<>();
    /**
     * Held by the HTTP lookup task for the whole build-fetch-apply sequence, so HTTP lookups never
     * overlap one another.
     */
    public final ReentrantLock lookupLock = new ReentrantLock();
    /**
     * elapsedRealtime in milliseconds of the last accepted lookup; 0 means none yet, so the first
     * request passes once the device has been up for 20 seconds.
     */
    public final AtomicLong lastLookupTime = new AtomicLong(0);
    /**
     * Set only after init has decoded a non-empty cached edge list; until then every init call
     * repeats strategy detection and the file read.
     */
    public volatile boolean initialized = false;

    /**
     * Decides which of an edge's IPv4 and IPv6 lists are offered and in what order. It is replaced
     * by init, by onNetworkChanged and by markUriFailed stepping to nextStrategy.
     */
    public IpStackStrategy ipStrategy = new Ipv4OnlyStrategy();
    /**
     * History of long-connection addresses, used when the current network has no edge. Non-forced
     * updates keep at most four entries, with the most recent success first.
     */
    public LinkedList<Vip> ipVipQueue = new LinkedList<>();
    /**
     * Same history for short connections; removeVips drops entries only from this queue.
     */
    public LinkedList<Vip> shortVipQueue = new LinkedList<>();
    /**
     * Edge names already reported by markIpv6Missing; created lazily and discarded by clear.
     */
    public HashSet ipv6MissingNames;
    /**
     * Failures per address URI since its last success. recordConnectResult increments the count
     * and uses it to choose between demoting and removing; moveVipToFirst resets it to 0.
     */
    public final ConcurrentHashMap<URI, AtomicInteger> failCounts;
    public final ResolverConfig requestConfig;
    /**
     * Created lazily under lock and recreated when shut down; both lookup paths post their tasks
     * to it.
     */
    public SingleThreadExecutor executor;
    public RouterCallback listener;

    public RouterManager2(ResolverConfig config) {
        requestConfig = config;
        failCounts = new ConcurrentHashMap<>();
    }

    @Override
    public void onConfigChanged(RouteListener listener) {
        // The listener is always read into a local before use, so a concurrent replacement cannot
        // turn it null between the check and the call.
        this.listener = listener;
    }

    @Override
    public boolean isAvailable() {
        return false;
    }

    @Override
    public void markUriSuccess(URI uri, boolean isShort) {
        NetworkState state = DeviceInfo.getNetworkStateLite();
        synchronized (this) {
            // A host containing ':' is treated as an IPv6 literal.
            boolean isIPv6 = uri.getHost() != null && uri.getHost().contains(":");
            Vip vip = new Vip(uri, 0, isIPv6);
            // Resets the failure count and promotes the address inside the current edge first. The
            // history queue is promoted only if it already holds the address, because
            // updateVipList would otherwise return without change.
            moveVipToFirst(state, vip, isShort);

            LinkedList<Vip> queue = isShort ? shortVipQueue : ipVipQueue;
            int index = queue.indexOf(vip);
            if (index < 0) {
                return;
            }
            updateVipList(Collections.singletonList(vip), true, false, isShort);
        }
    }

    @Override
    public void markUriFailed(URI uri, boolean isShort, boolean ipv6Probed) {
        NetworkState state = DeviceInfo.getNetworkStateLite();
        // Failures while offline are ignored: neither failure counts, queues nor strategy change.
        if (state.state.equals(NetworkType.NONE)) {
            return;
        }
        boolean ipv6Host = uri.getHost() != null && uri.getHost().contains(":");
        IpStackStrategy strategy = ipStrategy;
        // A probed failure advances to nextStrategy. An Ipv6OnlyStrategy advances only when the
        // failing host is itself IPv6, e.g. an IPv4 host failing under Ipv6OnlyStrategy with
        // ipv6Probed true leaves the strategy as it is.
        boolean canProbe = strategy instanceof Ipv6OnlyStrategy == false || ipv6Host;
        if (ipv6Probed && canProbe) {
            ipStrategy = strategy.nextStrategy();
        }
        synchronized (this) {
            Vip vip = new Vip(uri, 0, ipv6Host);
            // Counts the failure and demotes or removes the address in the current edge.
            // ipv6Probed is also passed as the flag that persists the edge change when route
            // saving is enabled.
            recordConnectResult(state, vip, isShort, ipv6Probed);
            LinkedList<Vip> queue = isShort ? shortVipQueue : ipVipQueue;
            int index = queue.indexOf(vip);
            if (index < 0) {
                return;
            }
            Vip exist = queue.get(index);
            // Copies the stored entry's ipv6 flag onto the probe, so the entry re-added by
            // updateVipList keeps the stored value instead of the constructor's.
            vip.ipv6 = exist.ipv6;
            if (isShort) {
                // recordConnectResult has already incremented the count, so the second failure
                // since the last success (count 2) drops the address from shortVipQueue, while the
                // first only moves it to the tail.
                AtomicInteger count = failCounts.get(uri);
                if (count != null && count.get() >= 2) {
                    removeVips(Collections.singletonList(vip));
                } else {
                    updateVipList(Collections.singletonList(vip), false, false, isShort);
                }
            } else {
                // Long-connection addresses are only moved to the tail of the history; removal
                // from the edge happens in recordConnectResult after three failures.
                updateVipList(Collections.singletonList(vip), false, false, isShort);
            }
        }
    }

    @Override
    public synchronized void updateVips(ArrayList<Vip> vips) {
        // Promotes the given addresses to the front, but only when all of them are already in
        // ipVipQueue.
        updateVipList(vips, true, false, false);
    }

    @Override
    public void clear() {
        // Swaps in new empty history queues instead of clearing the old ones; failCounts,
        // initialized and ipStrategy are kept.
        synchronized (this) {
            edgeItems.clear();
            ipVipQueue = new LinkedList<>();
            shortVipQueue = new LinkedList<>();
            if (ipv6MissingNames != null) {
                ipv6MissingNames.clear();
                ipv6MissingNames = null;
            }
        }
    }

    @Override
    public void removeInvalidVip(URI uri, boolean isShort) {
        synchronized (this) {
            boolean isIPv6 = uri.getHost() != null && uri.getHost().contains(":");
            Vip vip = new Vip(uri, 0, isIPv6);
            LinkedList deque;
            if (isShort) {
                deque = shortVipQueue;
            } else {
                deque = ipVipQueue;
            }
            // Removes the address from the chosen history queue in every case, then from the
            // current edge. The edge is dropped from edgeItems once EdgeItem reports it empty for
            // this type and empty overall.
            deque.remove(vip);
            NetworkState state = DeviceInfo.getNetworkStateLite();
            String networkKey = getEdgeKey(state);
            EdgeItem item = getEdgeItem(networkKey);
            if (item != null) {
                if (isShort) {
                    item.removeShortVip(uri.toString(), vip.ipv6);
                } else {
                    item.removeVip(uri.toString(), vip.ipv6);
                }
                if (item.isEmpty(isShort, vip.ipv6) && item.isAllEmpty()) {
                    edgeItems.remove(networkKey);
                }
                // Saving depends on the feature flag; without it the removal stays in memory until
                // the next save.
                if (LwpFeatureConfig.isRouteSaveOptEnabled()) {
                    LwpLog.logError("Uri invalid, remove and save");
                    saveEdgesToCache();
                }
            }
        }
    }

    @Override
    public boolean isRequestTooFrequent() {
        // elapsedRealtime keeps counting through sleep and ignores wall-clock changes. E.g. last
        // lookup at 100000 ms and now 115000 ms gives 15000 < 20000, so the request is too
        // frequent.
        long now = SystemClock.elapsedRealtime();
        long delta = now - lastLookupTime.get();
        if (delta < 20 * 1000L) {
            LwpLog.logError("[RouterManager] askAladdin too frequently " + delta);
            return true;
        }
        return false;
    }

    @Override
    public void requestLookup(boolean lwpDown) {
        try {
            // Throttled entry point for a route lookup. The interval check and the timestamp
            // update happen together under lock, so only one caller per window gets through, and
            // the lookup runs outside the lock. The time is recorded before the lookup, so a
            // failed lookup still blocks a retry for 20 seconds.
            long current = SystemClock.elapsedRealtime();
            synchronized (lock) {
                final long delta = current - lastLookupTime.get();

                if (delta < 20 * 1000L) {
                    LwpLog.logInfoFormatted("[RouterManager] askAladdin interval %d less than %d", delta, (20 * 1000L));
                    return;
                }
                lastLookupTime.set(current);
            }

            lookupByLwp(lwpDown);
        } catch (Exception e) {
            LwpLog.logErrorWithThrowable("[RouteManager] loadFromServer failed to lookup lws uri", e);
        }
    }

    public void lookupByHttp(boolean sync) throws Exception {
        // Counted down in the task's finally block, so a synchronous caller is released whether
        // the fetch succeeds or throws.
        final CountDownLatch latch = new CountDownLatch(1);
        synchronized (lock) {
            // A shut-down executor cannot accept tasks, so it is replaced under the static lock.
            if (null == executor || executor.executor.isShutdown()) {
                executor = new SingleThreadExecutor();
            }
        }
        // Captured into a local after the lock is released, so this lookup posts to the executor
        // it just checked even if the field changes meanwhile.
        SingleThreadExecutor current = executor;
        TaskExecutor.Task task = new TaskExecutor.Task("http-lookup", 0) {
            @Override
            public void run() {
                try {
                    lookupLock.lock();
                    // The URI is built for the strategy's IPv6 support at run time, not when the
                    // task was submitted.
                    final URI uri = requestConfig.buildUri(ipStrategy.supportsIpv6());
                    RouterCallback callback0 = listener;
                    if (null != callback0) { callback0.onFailure(uri.toString()); }

                    LwpLog.logInfoFormatted("[RouterManager] askAladdin url %s", uri);
                    DomainList list = AladdinParser.fetchDomains(uri, requestConfig);
                    // Applies the result under the manager's monitor: stores the edge, may reset
                    // history and saves the cache.
                    applyResponse(RouterManager2.this, list);

                    RouterCallback callback = listener;
                    if (null != callback) { callback.onSuccess(); }
                } catch (Throwable throwable) {
                    final boolean retry = throwable instanceof RetryException;
                    LwpLog.logErrorWithThrowable("[RouterManager] askAladdin load from server error", throwable);

                    // Network state is resolved again on failure, and the stack trace is reported
                    // only when some network is up.
                    final NetworkState state = DeviceInfo.resolveNetworkStateFor(null, true, true);
                    if (NetworkType.NONE != state.state) {
                        StringWriter writer = new StringWriter();
                        throwable.printStackTrace(new PrintWriter(writer));
                        UdpLogSender.reportError("route", null, writer.toString());
                    }

                    RouterCallback callback = listener;
                    if (null != callback) {
                        callback.onSuccess();
                    }
                } finally {
                    latch.countDown();
                    lookupLock.unlock();
                }
            }
        };
        TaskRunner runner = new TaskRunner(current, task);
        // This task is created with delay 0, so it runs at once; the schedule branch applies only
        // to tasks with a positive delay.
        long delay = task.delayMillis;
        if (delay > 0) {
            current.executeDelayed(runner, delay);
        } else {
            current.execute(runner);
        }

        if (sync) {
            // Synchronous callers wait at most 4 seconds. The wait result is ignored, so a slow
            // lookup keeps running after this returns.
            latch.await(4000, TimeUnit.MILLISECONDS);
        }
    }

    public void lookupByLwp(boolean lwpDown) throws Exception {
        // hasRouting is read only for the log lines.
        final boolean hasRouting = hasRouting();
        // lwpDown selects the HTTP lookup, which is posted without waiting.
        if (lwpDown) {
            LwpLog.logInfoFormatted("[RouterManager] askAladdin task post, hasRouting %s, sync %s force %s", hasRouting, false, lwpDown);
            lookupByHttp(false);
            return;
        }

        LwpLog.logInfoFormatted("[RouterManager] askAladdin by lwp, hasRouting %s", hasRouting);
        RouterCallback callback = listener;
        if (null != callback) {
            callback.onFailure("/r/Aladdin/lookup");
        }

        synchronized (lock) {
            if (null == executor || executor.executor.isShutdown()) {
                executor = new SingleThreadExecutor();
            }
        }
        SingleThreadExecutor current = executor;
        // LookupTask receives this manager and is posted on the same executor as the HTTP
        // lookups.
        TaskExecutor.Task task = new LookupTask(this);
        TaskRunner runner = new TaskRunner(current, task);
        long delay = task.delayMillis;
        if (delay > 0) {
            current.executeDelayed(runner, delay);
        } else {
            current.execute(runner);
        }
    }

    @Override
    public void onNetworkChanged() {
        // Recomputes the strategy on every change: 2 selects Ipv6OnlyStrategy, 3
        // DualStackStrategy, anything else Ipv4OnlyStrategy. Edges and history are left untouched.
        int ipStackType = IpStackDetector.detectIpType();
        IpStackStrategy strategy;
        switch (ipStackType) {
            case 2:
                strategy = new Ipv6OnlyStrategy();
                break;
            case 3:
                strategy = new DualStackStrategy();
                break;
            default:
                strategy = new Ipv4OnlyStrategy();
                break;
        }
        ipStrategy = strategy;
        LwpLog.logInfoFormatted("[onNetworkChanged] ipStrategy is %s", strategy.getName());
    }

    @Override
    public int getLocalIpStackType() {
        return ipStrategy.getMode();
    }

    public boolean hasRouting() {
        // Checks only that an edge exists for the current network; its expiry is not checked here.
        NetworkState state = DeviceInfo.getNetworkStateLite();
        String name = getEdgeKey(state);
        boolean routing;
        synchronized (this) {
            routing = getEdgeItem(name) != null;
            if (!routing) {
                LwpLog.logInfoFormatted("[RouterManager] %s hasRouting false, allEdges %s", name, edgeItems);
            }
        }
        return routing;
    }

    @Override
    public Vip getBestVip(boolean isShort) {
        // Lazily loads cached routes; while nothing has been loaded, each call retries init.
        init();
        Vip vip = null;
        NetworkState state = DeviceInfo.getNetworkStateLite();
        // With no named network or no connectivity, only the history queue is consulted and no
        // lookup is started.
        if (!StringUtils2.isEmpty(state.name) && state.state != NetworkType.NONE) {
            String networkKey = getEdgeKey(state);
            boolean refreshRequired = false;
            boolean tryFallback = false;
            // The queue reference is read before taking the monitor, so a concurrent swap by
            // updateVipList is not seen by this call.
            final LinkedList vipQueue = isShort ? shortVipQueue : ipVipQueue;
            synchronized (this) {
                EdgeItem edgeItem = getEdgeItem(networkKey);
                if (edgeItem == null) {
                    // No edge for this network: take the history head and request a lookup.
                    vip = pickVip(vipQueue);
                    tryFallback = true;
                } else {
                    List<String> vips;
                    List<String> ipv6s;
                    if (isShort) {
                        vips = edgeItem.shortNodes;
                        ipv6s = edgeItem.shortIpv6List;
                    } else {
                        vips = edgeItem.ipNodes;
                        ipv6s = edgeItem.ipv6List;
                    }

                    // The strategy picks one host from the edge's IPv4 and IPv6 lists; if
                    // URI.create rejects the host, vip stays null.
                    AddressCandidate candidate = ipStrategy.pickPrimary(vips, ipv6s);
                    if (candidate != null) {
                        try {
                            vip = new Vip(URI.create(candidate.host), StringUtils2.unboxOrZero(edgeItem.expireTime), candidate.ipv6);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    // Expiry is compared with server time; a null expireTime counts as 0 and is
                    // therefore expired.
                    boolean notExpired = StringUtils2.unboxOrZero(edgeItem.expireTime) - ServerTime.now() > 0;
                    if (vip != null && notExpired) {
                        // An unexpired edge still starts a lookup when the strategy needs IPv6 and
                        // the edge has none, but only the first time for each edge name. The
                        // address already chosen is still returned.
                        if (markIpv6Missing(edgeItem, isShort)) {
                            LwpLog.logWarn("[RouterManager] ipv6 env need ipv6 addr");
                            tryFallback = true;
                        } else {
                            tryFallback = false;
                        }
                    } else {
                        LwpLog.logInfoFormatted("[RouterManager] reverseGetVip vip %s expired", vip);
                        tryFallback = true;
                    }
                }
            }

            if (tryFallback) {
                // refreshRequired is true only when no address was found, and it selects the HTTP
                // path in requestLookup; otherwise the LWP path is used and the found address is
                // returned as is. Both paths are subject to the 20 second throttle.
                refreshRequired = vip == null;
                requestLookup(refreshRequired);
                if (refreshRequired) {
                    // Re-reads the edge after the HTTP lookup was posted without waiting, so a new
                    // response is used only if it has already been applied. An expired edge can
                    // still supply an address once here, but it is then evicted, so later calls
                    // fall back to history.
                    synchronized (this) {
                        EdgeItem edgeItem = getEdgeItem(networkKey);
                        if (edgeItem != null) {
                            List<String> vips;
                            List<String> ipv6s;
                            if (isShort) {
                                vips = edgeItem.shortNodes;
                                ipv6s = edgeItem.shortIpv6List;
                            } else {
                                vips = edgeItem.ipNodes;
                                ipv6s = edgeItem.ipv6List;
                            }
                            AddressCandidate candidate = ipStrategy.pickPrimary(vips, ipv6s);
                            if (candidate != null) {
                                try {
                                    vip = new Vip(URI.create(candidate.host), StringUtils2.unboxOrZero(edgeItem.expireTime), candidate.ipv6);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            long exp = StringUtils2.unboxOrZero(edgeItem.expireTime) - ServerTime.now();
                            if (exp <= 0) {
                                edgeItems.remove(networkKey);
                            }
                        }
                    }
                }
            }

        } else {
            // Offline: answer from history only.
            return pickVip(isShort ? shortVipQueue : ipVipQueue);
        }

        return vip;
    }

    public synchronized Vip pickVip(LinkedList<Vip> vipQueue) {
        // The strategy filters and orders the queue, and its first entry is the answer.
        List<Vip> candidates = vipQueue == null ? null : ipStrategy.orderCandidates(vipQueue);
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        Vip vip = candidates.get(0);
        long now = ServerTime.now();
        // An expired head is removed from the queue only while another candidate remains, and it
        // is still returned this time. E.g. candidates [A expired, B] return A and remove A; a
        // single expired candidate is kept.
        if (vip.expiredAt < now && candidates.size() > 1) {
            vipQueue.remove(vip);
        }
        return vip;
    }

    @Override
    public List<Vip> getSuitableVips(boolean isShort) {
        init();
        NetworkState state = DeviceInfo.getNetworkStateLite();
        // Online requests go through the edge-based selection; offline ones get the
        // strategy-ordered history under the monitor.
        LinkedList cached = isShort ? shortVipQueue : ipVipQueue;
        if (!StringUtils2.isEmpty(state.name) && state.state != NetworkType.NONE) {
            return getSuitableVipsForNetwork(getEdgeKey(state), isShort, cached);
        } else {
            synchronized (this) {
                return cached == null ? null : ipStrategy.orderCandidates(cached);
            }
        }
    }

    /**
     * List counterpart of getBestVip. It returns every address of the current edge when the edge
     * is unexpired, non-empty and not missing needed IPv6 addresses; otherwise it returns history
     * and starts a lookup, as getBestVip does.
     */
    public List getSuitableVipsForNetwork(String networkKey, boolean isShort, LinkedList cached) {
        EdgeItem edgeItem;
        List vips = null;
        boolean refreshRequired = false;
        boolean fetchFromOriginal = false;
        synchronized (this) {
            edgeItem = getEdgeItem(networkKey);
            if (edgeItem == null) {
                vips = selectVipList(cached);
                fetchFromOriginal = true;
            } else {
                vips = getVipsOf(edgeItem, isShort);
                boolean expired = StringUtils2.unboxOrZero(edgeItem.expireTime) - ServerTime.now() <= 0;
                if (vips == null || vips.isEmpty() || expired) {
                    LwpLog.logWarn("[RouterManager] reverseGetVip vip list over expired");
                    fetchFromOriginal = true;
                } else if (markIpv6Missing(edgeItem, isShort)) {
                    LwpLog.logWarn("[RouterManager] ipv6 env need ipv6 addr");
                    fetchFromOriginal = true;
                }
            }
        }

        if (fetchFromOriginal) {
            // E.g. edge missing and history empty gives null, so the HTTP lookup is posted and the
            // edge is re-read. A non-empty history list is returned while the LWP lookup refreshes
            // routes.
            refreshRequired = vips == null || vips.isEmpty();
            requestLookup(refreshRequired);
            if (refreshRequired) {
                synchronized (this) {
                    edgeItem = getEdgeItem(networkKey);
                    if (edgeItem != null) {
                        vips = getVipsOf(edgeItem, isShort);
                        long exp = StringUtils2.unboxOrZero(edgeItem.expireTime) - ServerTime.now();
                        if (exp <= 0) {
                            edgeItems.remove(networkKey);
                        }
                    }
                }
            }
        }
        return vips;
    }

    /**
     * Strategy-ordered history; a null queue gives null.
     */
    public synchronized List selectVipList(LinkedList vipQueue) {
        if (vipQueue == null) {
            return null;
        }
        return ipStrategy.orderCandidates(vipQueue);
    }

    /**
     * Turns the strategy's candidates for one connection type into Vips that share the edge's
     * expireTime. Returns null when the strategy yields nothing, and skips null candidates.
     */
    public ArrayList<Vip> getVipsOf(EdgeItem edgeItem, boolean isShort) {
        List<String> vips;
        List<String> ipv6s;
        if (isShort) {
            vips = edgeItem.shortNodes;
            ipv6s = edgeItem.shortIpv6List;
        } else {
            vips = edgeItem.ipNodes;
            ipv6s = edgeItem.ipv6List;
        }
        List<AddressCandidate> candidates = ipStrategy.buildCandidates(vips, ipv6s);
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        ArrayList<Vip> result = new ArrayList<>(candidates.size());
        for (AddressCandidate candidate : candidates) {
            if (candidate == null) {
                continue;
            }
            Vip vip = null;
            try {
                vip = new Vip(URI.create(candidate.host), StringUtils2.unboxOrZero(edgeItem.expireTime), candidate.ipv6);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (vip != null) {
                result.add(vip);
            }
        }
        return result;
    }

    /**
     * Counts a failure for the URI and demotes it in the current edge. A short-connection address
     * moves to the tail on its first failure and is removed from the edge from the second on; a
     * long-connection address moves to the tail for the first two failures and is removed from the
     * third. The edge is evicted when it becomes empty.
     */
    public void recordConnectResult(NetworkState state, Vip vip, boolean isShort, boolean saveChange) {
        EdgeItem edgeItem = null;
        URI vipUri;
        if (null == (vipUri = vip.uri)) {
            return;
        }
        AtomicInteger counter = failCounts.get(vipUri);
        if (counter == null) {
            counter = new AtomicInteger();
            failCounts.put(vipUri, counter);
        }
        // failures counts this one. E.g. the third long-connection failure gives 3, which is not
        // < 3, so the address is removed.
        int failures = counter.incrementAndGet();
        String networkKey = getEdgeKey(state);
        edgeItem = getEdgeItem(networkKey);
        if (null != edgeItem) {
            if (failures < (isShort ? 2 : 3)) {
                if (isShort) {
                    edgeItem.moveShortVipToTail(vipUri.toString(), vip.ipv6);
                } else {
                    edgeItem.moveToTail(vipUri.toString(), vip.ipv6);
                }
            } else {
                if (isShort) {
                    edgeItem.removeShortVip(vipUri.toString(), vip.ipv6);
                } else {
                    edgeItem.removeVip(vipUri.toString(), vip.ipv6);
                }
                if (edgeItem.isEmpty(isShort, vip.ipv6) && edgeItem.isAllEmpty()) {
                    edgeItems.remove(networkKey);
                }
            }
            // Saved only when the caller asks for it, as markUriFailed does with ipv6Probed.
            if (saveChange && LwpFeatureConfig.isRouteSaveOptEnabled()) {
                LwpLog.logError("Connect fail, move or remove and save");
                saveEdgesToCache();
            }
        }
    }

    public void moveVipToFirst(NetworkState state, Vip vip, boolean isShort) {
        final URI uri;
        if (null == (uri = vip.uri)) { return; }

        // Clearing the counter restarts the demote and remove thresholds for this URI.
        if (failCounts.containsKey(uri)) { failCounts.get(uri).set(0); }

        final EdgeItem item = getEdgeItem(getEdgeKey(state));
        if (null != item) {
            if (isShort) { item.moveShortVipToFirst(uri.toString(), vip.ipv6); }
            else { item.moveToFirst(uri.toString(), vip.ipv6); }
        }
    }

    /**
     * Rebuilds a history queue as a new list and assigns it, leaving the old list unmodified.
     * force replaces the queue with exactly the given addresses, with no cap. Otherwise all given
     * addresses must already be present or nothing changes; each one is removed wherever it
     * occurs, then put first on success or last on failure, in input order. E.g. [A,B,C,D] with
     * success C gives [C,A,B,D]; failure A gives [B,C,D,A].
     */
    public void updateVipList(List<Vip> vips, boolean success, boolean force, boolean isShort) {
        if (vips == null || vips.isEmpty()) { return; }

        LinkedList list;
        if (force) {
            list = new LinkedList<>(vips);
        } else {
            final LinkedList<Vip> queue = isShort ? shortVipQueue : ipVipQueue;

            if (!queue.containsAll(vips)) { return; }
            list = new LinkedList<>(queue);
            for (Vip vip: vips) {
                int index;
                while ((index = list.indexOf(vip)) != -1) {
                    list.remove(index);
                }
                if (success) { list.addFirst(vip); }
                else { list.addLast(vip); }
            }

            // Capped at four. A queue longer than four, as left by a forced update or by init, can
            // lose the address that a failure just moved to the tail.
            if (list.size() > 4) {
                list = new LinkedList(list.subList(0, 4));
            }
            if (list.isEmpty()) { return; }
        }

        if (isShort) {
            shortVipQueue = list;
        } else {
            ipVipQueue = list;
        }
    }

    /**
     * Removes every occurrence of the given addresses from shortVipQueue only, and only when all
     * are present. Unlike updateVipList, this may leave the queue empty.
     */
    public void removeVips(List<Vip> vips) {
        if (vips == null || vips.isEmpty()) { return; }
        if (!shortVipQueue.containsAll(vips)) { return; }
        LinkedList current = new LinkedList<>(shortVipQueue);
        for (Vip vip: vips) {
            int index;
            while ((index = current.indexOf(vip)) != -1) {
                current.remove(index);
            }
        }
        shortVipQueue = current;
    }

    /**
     * Persists at most ten edges, in the order given by EdgeItem's compareTo. When there are more,
     * edgeItems itself is replaced by the ten kept, so memory and file agree. The file name
     * depends on whether this is the main process, so each process keeps its own cache. Nothing is
     * written when there are no edges or encoding yields no bytes, and errors are logged, not
     * thrown.
     */
    public void saveEdgesToCache() {
        if (edgeItems.isEmpty()) { return; }
        final List<EdgeItem> edges = new ArrayList<>(edgeItems.values());
        Collections.sort(edges);

        List<EdgeItem> saves = edges;
        if (edges.size() > 10) {
            saves = edges.subList(0, 10);
            final ConcurrentHashMap<String, EdgeItem> map = new ConcurrentHashMap<>();
            for (EdgeItem item: saves) {
                map.put(item.name, item);
            }
            edgeItems = map;
        }

        EdgeItems items = new EdgeItems();
        items.edgeItems = saves;

        String name = Doraemon.isMainProcess() ? "aladdin" : "aladdin_push";
        OutputStream os = null;
        try {
            File aladdin = new File(DeviceInfo.lwpDirPath, name);
            if (!aladdin.exists()) {
                File parent = aladdin.getParentFile();
                // The mkdirs result is only logged; a failure surfaces as an exception when the
                // stream is opened.
                boolean success = parent.mkdirs();
                LwpLog.logInfoFormatted("[Edges] parent %s, success %s", parent.getPath(), success);
            }

            // Uses the same codec name as the decode in init, which must match for the cache to
            // load.
            byte[] bytes = JsonCodec.get("p").encode(items, true);
            if (null != bytes && bytes.length > 0) {
                os = new FileOutputStream(aladdin);
                os.write(bytes);
                os.flush();
                LwpLog.logInfoFormatted("[Edges] save edges to cache success, length %d", bytes.length);
            }
        } catch (Throwable throwable) {
            LwpLog.logErrorWithThrowable("[Edges] save edges to cache failed", throwable);
        } finally {
            try {
                if (null != os) {
                    os.close();
                }
            } catch (IOException e) {

            }
        }
    }

    @Override
    public synchronized void init() {
        // Synchronized, so concurrent first callers load the cache only once.
        if (initialized) {
            return;
        }
        // Same detector mapping as onNetworkChanged, chosen before loading so that the IPv6 check
        // below uses it.
        final int ipStack = IpStackDetector.detectIpType();
        switch (ipStack) {
            case 2:
                ipStrategy = new Ipv6OnlyStrategy();
                break;
            case 3:
                ipStrategy = new DualStackStrategy();
                break;
            default:
                ipStrategy = new Ipv4OnlyStrategy();
                break;
        }

        EdgeItems result = null;
        InputStream is = null;
        // Same per-process file name as saveEdgesToCache.
        String name = Doraemon.isMainProcess() ? "aladdin" : "aladdin_push";
        try {
            final File file = new File(DeviceInfo.lwpDirPath, name);

            if (file.exists()) {
                is = new FileInputStream(file);
                ByteArrayOutputStream os = new ByteArrayOutputStream();
                int read = 0;
                final byte[] buffer = new byte[4096];
                // Reads the whole file into memory in 4 KB chunks before decoding.
                while (-1 != (read = is.read(buffer))) {
                    os.write(buffer, 0, read);
                }
                byte[] bytes = os.toByteArray();
                if (null != bytes && bytes.length > 0) {
                    result = JsonCodec.get("p").decode(bytes, EdgeItems.class);
                    LwpLog.logInfoFormatted("[getEdges] load edges items, length %d", bytes.length);
                }
            }
        } catch (Throwable throwable) {
            // A missing, unreadable or undecodable file leaves result null, and init returns
            // without marking itself initialized.
            LwpLog.logErrorWithThrowable("[getEdges] load edges from cache failed", throwable);
        } finally {
            try {
                if (null != is) {
                    is.close();
                }
            } catch (IOException e) {

            }
        }

        if (result == null) {
            return;
        }
        boolean historySeeded = false;
        boolean ipv6Seeded = false;
        List<EdgeItem> edgeItemList = result.edgeItems;
        if (edgeItemList != null && !edgeItemList.isEmpty()) {
            for (EdgeItem item : edgeItemList) {
                if (item == null || item.name == null) {
                    continue;
                }
                // only the first valid item seeds the history queues
                if (!historySeeded) {
                    // IPv4 addresses are appended before IPv6 ones, so IPv4 comes first in each
                    // seeded queue; ipv6Seeded records whether any IPv6 seed was found.
                    if (item.ipNodes != null && !item.ipNodes.isEmpty()) {
                        LinkedList<Vip> vips = RouterManager2.buildVips(item.ipNodes, item.expireTime, false);
                        ipVipQueue = mergeVipQueue(vips, ipVipQueue);
                    }
                    if (item.ipv6List != null && !item.ipv6List.isEmpty()) {
                        LinkedList<Vip> vips = RouterManager2.buildVips(item.ipv6List, item.expireTime, true);
                        ipVipQueue = mergeVipQueue(vips, ipVipQueue);
                        ipv6Seeded = true;
                    }
                    if (item.shortNodes != null && !item.shortNodes.isEmpty()) {
                        LinkedList<Vip> vips = RouterManager2.buildVips(item.shortNodes, item.expireTime, false);
                        shortVipQueue = mergeVipQueue(vips, shortVipQueue);
                    }
                    if (item.shortIpv6List != null && !item.shortIpv6List.isEmpty()) {
                        LinkedList<Vip> vips = RouterManager2.buildVips(item.shortIpv6List, item.expireTime, true);
                        shortVipQueue = mergeVipQueue(vips, shortVipQueue);
                        ipv6Seeded = true;
                    }
                    historySeeded = true;
                }
                // Every named item is registered, and a later item with the same name overwrites
                // an earlier one.
                edgeItems.put(item.name, item);
                LwpLog.logInfoFormatted("[RouterManager] init, init %s done", item.name);
            }

            // With an IPv6-capable strategy, a current-network edge lacking either IPv6 list makes
            // clear() drop all edges and history in memory; the file is not touched. With no edge
            // and no IPv6 seeds, only the history queues are discarded.
            if (ipStrategy.supportsIpv6()) {
                String networkKey = getEdgeKey(DeviceInfo.getNetworkStateLite());
                if (!TextUtils.isEmpty(networkKey)) {
                    EdgeItem edgeItem = getEdgeItem(networkKey);
                    if (edgeItem != null) {
                        if (edgeItem.isShortIPv6VipEmpty() || edgeItem.isIPv6Empty()) {
                            LwpLog.logInfoFormatted("[RouterManager] clear cause of ipv6 for %s", networkKey);
                            clear();
                        }
                    } else if (!ipv6Seeded) {
                        LwpLog.logInfoFormatted("[RouterManager] clear history for %s", networkKey);
                        ipVipQueue = new LinkedList<>();
                        shortVipQueue = new LinkedList<>();
                    }
                }
            }

            // Set even when clear() has emptied everything, so the file is not read again.
            initialized = true;
        }
    }

    public EdgeItem getEdgeItem(String networkKey) {
        return edgeItems.get(networkKey);
    }

    /** Returns true only the first time an edge without the needed IPv6 addresses is seen. */
    public boolean markIpv6Missing(EdgeItem edgeItem, boolean isShort) {
        final boolean needIpv6 = ipStrategy.supportsIpv6();
        final boolean vipEmpty = isShort ? edgeItem.isShortIPv6VipEmpty() : edgeItem.isIPv6Empty();
        boolean result = needIpv6 && vipEmpty;
        if (!result) {
            return false;
        }

        // E.g. the first call for edge "x" adds "x" and returns true; later calls return false
        // until clear() discards the set.
        boolean markFirst = ipv6MissingNames == null || ipv6MissingNames.isEmpty() || !ipv6MissingNames.contains(edgeItem.name);
        if (markFirst) {
            if (null == ipv6MissingNames) { ipv6MissingNames = new HashSet(); }
            ipv6MissingNames.add(edgeItem.name);
        }
        return markFirst;
    }

    public static String getEdgeKey(NetworkState state) {
        if (null == state) {
            state = DeviceInfo.getNetworkStateLite();
        }
        String name = state.name;
        if ("dd_unknown".equals(name) && !StringUtils2.isEmpty(state.ip)) {
            return StringUtils2.concatenate(name, "-", state.ip);
        }
        return name;
    }

    /**
     * Builds Vips from address strings with the given expiry (null treated as 0). Empty strings
     * are skipped, and strings that URI.create rejects are logged and skipped; the result is never
     * null.
     */
    public static LinkedList<Vip> buildVips(List vips, Long expireTime, boolean isIPv6) {
        if (vips == null || vips.isEmpty()) { return new LinkedList<>(); }
        LinkedList<Vip> items = new LinkedList();
        Vip vip;
        Iterator it = vips.iterator();
        while (it.hasNext()) {
            String uri = (String) it.next();
            if (TextUtils.isEmpty(uri)) {
                continue;
            }
            try {
                vip = new Vip(URI.create(uri), StringUtils2.unboxOrZero(expireTime), isIPv6);
                items.add(vip);
                LwpLog.logInfoFormatted("[RouterManager] init, ip node vip %s", vip);
            } catch (Exception e) {
                LwpLog.logErrorWithThrowable("[RouterManager] init, create vip err " + uri, e);
            }
        }
        return items;
    }

    /**
     * Appends vips onto oldVips in place and returns it. A null old queue yields vips itself, and
     * an empty vips returns oldVips unchanged, even when it is null.
     */
    private LinkedList<Vip> mergeVipQueue(LinkedList<Vip> vips, LinkedList<Vip> oldVips) {
        LinkedList mergeVips = null;
        if (!vips.isEmpty()) {
            if (oldVips == null) {
                return vips;
            }
            oldVips.addAll(vips);
            mergeVips = oldVips;
        } else {
            mergeVips = oldVips;
        }
        return mergeVips;
    }

    /**
     * Applies a lookup response under the manager's monitor. It takes the first domain entry with
     * the hardcoded name and ignores the response when that entry has no IPv4 list. Otherwise it
     * stores a new EdgeItem for the current network, replacing any previous one.
     */
    public static void applyResponse(RouterManager2 manager, DomainList aladdins) {
        synchronized (manager) {
            if (aladdins == null || aladdins.domains == null) { return; }
            NetworkState state = DeviceInfo.getNetworkStateLite();
            List<DomainList.DomainInfo> infoList = aladdins.domains;
            DomainList.DomainInfo info = null;
            if (infoList != null) {
                for (DomainList.DomainInfo domainInfo: infoList) {
                    if ("lws.selrovel.com".equals(domainInfo.name)) {
                        info = domainInfo;
                        break;
                    }
                }
            }

            if (info == null || info.ipList == null || info.ipList.isEmpty()) { return; }
            long now = ServerTime.now();

            EdgeItem item = new EdgeItem();
            item.name = getEdgeKey(state);
            item.ipNodes = info.ipList;
            item.expireTime = info.expireTime;
            item.shortNodes = info.shortList;
            item.lastLoginTime = now;
            item.ipv6List = info.ipv6List;
            item.shortIpv6List = info.shortIpv6List;
            manager.edgeItems.put(item.name, item);

            long endTime = info.expireTime;
            // expireTime is in server time. An already expired response is still stored, but it
            // empties the long-connection history; short history is kept.
            boolean isExpire = endTime - now <= 0;
            LwpLog.logInfoFormatted("[RouterManager] addRouters %s <=> vip: %s shortVip: %s  v6vip: %s v6short: %s, expire at %d, isExpire %s", item.name, info.ipList, info.shortList, info.ipv6List, info.shortIpv6List, endTime, isExpire);

            if (isExpire) {
                LwpLog.logInfoFormatted("[RouterManager] addRouters %s expired, clear all history ips", item.name);
                manager.ipVipQueue.clear();
            } else if (manager.ipVipQueue.isEmpty() || manager.shortVipQueue.isEmpty()) {
                LwpLog.logWarn("[RouterManager] addRouters update history");
                List<Vip> vipList = toVips(info.ipList, info.ipv6List, info.expireTime);
                manager.updateVipList(vipList, true, true, false);
                vipList = toVips(info.shortList, info.shortIpv6List, info.expireTime);
                manager.updateVipList(vipList, true, true, true);
            }
            // The cache save and key storage run for every accepted response, expired or not.
            manager.saveEdgesToCache();
            PublicKeyStore.storePublicKeys(info.suits);
        }
    }

    /**
     * Converts a response's string lists into Vips, IPv4 before IPv6. Each entry is trimmed, and
     * empty or unparsable entries are skipped.
     */
    private static List<Vip> toVips(List<String> vipList, List<String> ipv6List, long expire) {
        ArrayList<Vip> result = new ArrayList<>();
        if (vipList != null) {
            Vip vip;
            for (String ip : vipList) {
                try {
                    vip = StringUtils2.isEmpty(ip) ? null : new Vip(URI.create(ip.trim()), expire, false);
                    if (vip != null) { result.add(vip); }
                } catch (Exception e) {
                    LwpLog.logErrorWithThrowable("[Aladdin] toVips " + ip, e);
                }
            }
        }
        if (ipv6List != null) {
            Vip vip;
            for (String ip : ipv6List) {
                try {
                    vip = StringUtils2.isEmpty(ip) ? null : new Vip(URI.create(ip.trim()), expire, true);
                    if (vip != null) { result.add(vip); }
                } catch (Exception e) {
                    LwpLog.logErrorWithThrowable("[Aladdin] toVips " + ip, e);
                }
            }
        }
        return result;
    }

    @Override
    public List<Vip> getSuitableVipsOfType(ConnectionType type) {
        // MASTER maps to the long-connection lists and SLAVER to the short ones; any other type
        // gets null.
        if (type == ConnectionType.MASTER || type == ConnectionType.SLAVER) {
            return getSuitableVips(type == ConnectionType.SLAVER);
        } else {
            return null;
        }
    }

    @Override
    public Vip getBestVipOfType(ConnectionType type) {
        if (type == ConnectionType.MASTER || type == ConnectionType.SLAVER) {
            return getBestVip(type == ConnectionType.SLAVER);
        } else {
            return null;
        }
    }

}
