/*
 * Starts background DNS prefetches and exposes the cached records. Both paths lazily create shared
 * singletons with double-checked locking. The DnsDatasourceImpl held in EventBus.instance is the
 * same store that DnsLookupTask reads and writes, so prefetched records later show up in getCache.
 */
package app.dns2;

import java.util.HashMap;
import java.util.concurrent.Executors;

import app.bus.EventBus;
import app.dns.DnsInitializer;
import app.dns3.DnsDatasourceImpl;
import app.dnsapi.DnsApi;
import dns.DnsExecutor;
import dns.SwitchFlag;

public final class DnsManager implements DnsApi {
    @Override
    public final void prefetch(String hostname) {
        // The lookup runs on DnsExecutor's executor, so prefetch returns before any resolution
        // happens; Executors.callable wraps the task so it can be submitted as a Callable whose
        // result is null.
        DnsLookupTask dnsLookupTask = new DnsLookupTask(hostname);
        SwitchFlag switchFlag = new SwitchFlag();
        if (!switchFlag.enabled) {
            if (DnsExecutor.instance == null) {
                synchronized (DnsExecutor.class) {
                    if (DnsExecutor.instance == null) {
                        DnsExecutor.instance = new DnsExecutor();
                    }
                }
            }
            DnsExecutor dnsExecutor = DnsExecutor.instance;
            dnsExecutor.executor.submit(Executors.callable(dnsLookupTask));
            switchFlag.enabled = true;
        }
    }

    @Override
    public final HashMap getCache() {
        if (EventBus.instance == null) {
            synchronized (EventBus.class) {
                if (EventBus.instance == null) {
                    EventBus.instance = new DnsDatasourceImpl(DnsInitializer.appContext);
                }
            }
        }
        return EventBus.instance.queryAllModels();
    }
}
