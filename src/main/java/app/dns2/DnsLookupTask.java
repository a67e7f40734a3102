/*
 * Refreshes cached DNS records for one host. It reads the host's records from the shared data
 * source and returns early when all of them are still valid. Otherwise it resolves both A and AAAA
 * records and saves each result list back under its record type.
 */
package app.dns2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import app.bus.EventBus;
import app.dns.DnsInitializer;
import app.dns3.DnsDatasourceImpl;
import app.dns5.DnsIpModel;
import app.dns4.DnsResolver;
import app.dnsproto.DnsCallback;
import app.dnsproto.DnsRecordType;

public final class DnsLookupTask implements Runnable {
  public final String host;

  public DnsLookupTask(String host) {
    this.host = host;
  }
  @Override
   public final void run() {
    if (EventBus.instance == null) {
      synchronized (EventBus.class) {
        if (EventBus.instance == null) {
          EventBus.instance = new DnsDatasourceImpl(DnsInitializer.appContext);
        }
      }
    }
    final DnsDatasourceImpl dnsDatasourceImpl = EventBus.instance;
    ArrayList<DnsIpModel> models = dnsDatasourceImpl.queryModels(this.host);
    HashSet excludedProviders = new HashSet<>();
    boolean expired = false;
    // With no cached records the loop is skipped, and resolution always runs with an empty set.
    if(models!=null&&!models.isEmpty()) {
      for (DnsIpModel model : models) {
        // A null record, or one whose expireTime is before now, marks the host stale: expireTime
        // 1000 checked at time 2000 gives 1000 > 0. Valid records instead add their serverType to
        // the set passed to the resolver.
        if(model==null||(System.currentTimeMillis() - model.expireTime > 0)){
          expired =true;
        }else {
          excludedProviders.add(model.serverType);
        }
      }
      // Every cached record is still valid, nothing to refresh
      if (!expired) {
        return;
      }
    }
    DnsResolver.getInstance().resolve(this.host, DnsRecordType.A, excludedProviders, new DnsCallback<List<DnsIpModel>>() {
       @Override
       public final void onResult(ArrayList ipModels) {
          dnsDatasourceImpl.saveModels(DnsLookupTask.this.host, DnsRecordType.A, ipModels);
       }
    });
    DnsResolver.getInstance().resolve(this.host, DnsRecordType.AAAA, excludedProviders, new DnsCallback<List<DnsIpModel>>(){
       @Override
       public final void onResult(ArrayList ipModels) {
          dnsDatasourceImpl.saveModels(DnsLookupTask.this.host, DnsRecordType.AAAA, ipModels);
       }
    });
  }
}
