/*
 * Persists DNS lookup results for a hostname as DnsEntry rows through the ORM and reads them back
 * as DnsIpModel objects. saveModels replaces the stored rows for one provider, hostname and record
 * type. It then broadcasts the new list on EventBus wrapped in a ModelHolder. Both query methods
 * pass every row through convertEntry, which drops rows whose record type is not A or AAAA, so
 * such rows never reach callers.
 */
package app.dns3;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.alimei.orm.query.Delete;
import com.alibaba.alimei.orm.query.Select;
import com.android.dns.db.DnsEntry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.bus.AppContextHolder;
import app.bus.CacheStore;
import app.bus.EventBus;
import app.dnsproto.DnsProvider;
import app.dnsproto.DnsRecordType;
import app.dns5.DnsIpModel;
import app.model.ModelHolder;
import log2.Logger;

/**
 * DB的数据实现
 */
public final class DnsDatasourceImpl extends AppContextHolder implements CacheStore {

    public DnsDatasourceImpl(Context context) {
        super(context);
    }

    private static final String TAG = "DnsDBDatasourceImpl";

    /**
     * An empty hostname or an empty list leaves the database untouched and dispatches nothing, so
     * an empty result can never erase stored records.
     */
    @Override
    public final void saveModels(String hostname, DnsRecordType type, ArrayList result) {
        if (TextUtils.isEmpty(hostname)) {
            Logger.info(TAG, "saveDnsIpModels fail for hostname is emtpy");
            return;
        }

        if (result == null || result.isEmpty()) {
            Logger.info(TAG, "saveDnsIpModels fail for ipModels is empty");
            return;
        }

        // The provider of the first non-null model is used for both the delete and the ModelHolder, so all
        // models in one call are expected to share it. Rows of other providers for the same
        // hostname are kept.
        DnsIpModel firstModel = null;
        for (Object item : result) {
            if (item != null) {
                firstModel = (DnsIpModel) item;
                break;
            }
        }
        if (firstModel == null) {
            Logger.info(TAG, "saveDnsIpModels fail for ipModels is empty");
            return;
        }
        String serverType = firstModel.serverType.getValue();

        // Rows with a null or blank dns_type are deleted along with rows of the given type,
        // because convertEntry cannot read them back anyway. Rows of the other record type
        // survive, e.g. saving AAAA keeps the stored A rows.
        Delete delete = new Delete(DnsEntry.class, "dns", "Dns");
        delete.where("serverType=? and hostname=? and (dns_type is null or trim(dns_type)='' or dns_type=?)",
                new Object[]{serverType, hostname, type.toString()});

        // execute() runs inside the log call, so the delete happens here even though the line
        // looks like logging only.
        Logger.info(TAG, "delete dns record for hostname: " + hostname + ", delete count: " + delete.execute());

        Iterator iterator = result.iterator();

        while (iterator.hasNext()) {
            DnsIpModel ipModel = (DnsIpModel) iterator.next();
            // Null entries are skipped for saving but stay in the list handed to the ModelHolder
            // below.
            if (ipModel == null) {
                continue;
            }

            DnsEntry dns = new DnsEntry();
            dns.hostName = ipModel.hostname;
            dns.expireTime = ipModel.expireTime;
            dns.ip = ipModel.ip;
            dns.isp = ipModel.isp;
            dns.networkType = ipModel.priority;
            dns.serverType = ipModel.serverType.value;
            dns.ttl = ipModel.ttl;
            dns.dnsType = ipModel.type.toString();
            dns.save();
        }

        // Listeners are notified only after every row is saved, and they receive the caller's list
        // rather than a re-read from the database.
        ModelHolder holder = new ModelHolder(hostname, serverType, type);
        holder.setItems(result);
        EventBus.dispatch(holder);
    }

    /**
     * Returns null, not an empty list, when the hostname has no rows. When rows exist but none
     * convert, the result is an empty list.
     */
    @Override
    public final ArrayList queryModels(String hostname) {


        Select dnsSelect = new Select(DnsEntry.class, "dns", "Dns");
        dnsSelect.columnAnd("hostname", hostname);
        List dnsList = dnsSelect.execute();
        if (dnsList != null && !dnsList.isEmpty()) {
            ArrayList dnsItems = new ArrayList(dnsList.size());
            Iterator iterator = dnsList.iterator();

            // The inner do-while skips null rows and is the only exit, returning the list once the
            // iterator is exhausted.
            while (true) {
                DnsEntry dns;
                do {
                    if (!iterator.hasNext()) {
                        return dnsItems;
                    }

                    dns = (DnsEntry) iterator.next();
                } while (dns == null);


                DnsIpModel ipModel = convertEntry(dns);
                if (ipModel == null) {
                    continue;
                }
                dnsItems.add(ipModel);
            }
        } else {
            Logger.info(TAG, "queryDnsIpModel fail for dnsList is null or empty");
            return null;
        }

    }



    /**
     * Groups every stored row as hostname, then record type, then a list of models. For example,
     * two A rows and one AAAA row for one host give one inner map with two keys. Returns null when
     * the table is empty.
     */
    @Override
    public final HashMap queryAllModels() {
        List dnsList = (new Select(DnsEntry.class, "dns", "Dns")).execute();
        if (dnsList != null && !dnsList.isEmpty()) {
            HashMap dnsItems = new HashMap();
            Iterator iterator = dnsList.iterator();

            while (true) {
                DnsEntry dns;
                do {
                    if (!iterator.hasNext()) {
                        return dnsItems;
                    }

                    dns = (DnsEntry) iterator.next();
                } while (dns == null);


                DnsIpModel ipModel = convertEntry(dns);
                if (ipModel == null) {
                    continue;
                }

                String hostName = ipModel.getHostname();
                // Rows without a hostname cannot be keyed and are skipped.
                if (TextUtils.isEmpty(hostName)) {
                    continue;
                }
                Map results = (Map) dnsItems.get(hostName);
                if (results == null) {
                    results = new HashMap();
                    dnsItems.put(hostName, results);
                }

                // Inner maps are keyed by the DnsRecordType enum value, not its string form.
                List ipModels = (List) results.get(ipModel.type);
                if (ipModels == null) {
                    ipModels = new ArrayList();
                    results.put(ipModel.type, ipModels);
                }

                ipModels.add(ipModel);
            }
        } else {
            Logger.info(TAG, "queryAllDnsIpModel fail for dnsList is null or empty");
            return null;
        }
    }


    /**
     * Maps the stored provider and record-type strings back to enums. An unknown provider string
     * leaves serverType null, but the model is still returned. Only a record type other than "A"
     * or "AAAA" makes the result null.
     */
    public static DnsIpModel convertEntry(DnsEntry dns) {
        if (dns == null) {
            return null;
        }

        DnsIpModel ipModel = new DnsIpModel();

        DnsProvider serverType = null;

        if (!TextUtils.isEmpty(dns.serverType)) {
            if (TextUtils.equals("alidns", dns.serverType)) {
                serverType = DnsProvider.ALIDNS;
            } else if (TextUtils.equals("cloudflare", dns.serverType)) {
                serverType = DnsProvider.CLOUDFLARE;
            } else if (TextUtils.equals("googledns", dns.serverType)) {
                serverType = DnsProvider.GOOGLE;
            } else if (TextUtils.equals("localdns", dns.serverType)) {
                serverType = DnsProvider.LOCALDNS;
            }
        }

        ipModel.serverType = serverType;
        ipModel.isp = dns.isp;
        ipModel.ttl = dns.ttl;
        ipModel.expireTime = dns.expireTime;
        ipModel.ip = dns.ip;
        ipModel.hostname = dns.hostName;
        ipModel.priority = dns.networkType;

        if (dns.dnsType != null) {
            if (TextUtils.equals(dns.dnsType, "A")) {
                ipModel.type = DnsRecordType.A;
            } else if (TextUtils.equals(dns.dnsType, "AAAA")) {
                ipModel.type = DnsRecordType.AAAA;
            }
        }

        if (ipModel.type == null) {
            return null;
        }
        return ipModel;
    }


}
