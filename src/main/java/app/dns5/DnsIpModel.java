/*
 * Plain mutable record of one DNS resolution result: hostname, address, expiry time, TTL,
 * priority, ISP, resolver provider and record type. toString prints every field except priority.
 */
package app.dns5;

import app.dnsproto.DnsProvider;
import app.dnsproto.DnsRecordType;

public final class DnsIpModel {

    public String hostname;
    public String ip;
    public long expireTime = 0;
    public int ttl = 0;
    public int priority = 0;
    public String isp = null;
    public DnsProvider serverType;
    public DnsRecordType type;

    public final String getHostname() {
        return this.hostname;
    }

    @Override
    public final String toString() {
        return "[DnsIpModel: hostname=" + this.hostname + ", ip=" + this.ip + ", expireTime=" + this.expireTime + ", ttl=" + this.ttl + ", isp=" + this.isp + ", serverType=" + this.serverType + ", type=" + this.type + "]";
    }

}
