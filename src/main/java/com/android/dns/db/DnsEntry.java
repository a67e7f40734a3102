/*
 * One cached DNS address: a row of the "Dns" table in the "dns" database (DnsConfiguration). The
 * column names are the ones DnsDatasourceImpl queries by (hostname, serverType, dns_type).
 */
package com.android.dns.db;

import com.alibaba.alimei.orm.Column;
import com.alibaba.alimei.orm.Table;
import com.alibaba.alimei.orm.TableEntry;

@Table(database = DnsConfiguration.DB_NAME, name = "Dns")
public class DnsEntry extends TableEntry {
    @Column("hostname")
    public String hostName;
    @Column("ip")
    public String ip;
    @Column("expireTime")
    public long expireTime;
    @Column("ttl")
    public int ttl;
    @Column("isp")
    public String isp;
    @Column("networkType")
    public int networkType;
    @Column("serverType")
    public String serverType;
    @Column("dns_type")
    public String dnsType;
}
