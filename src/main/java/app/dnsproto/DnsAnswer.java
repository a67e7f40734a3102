/*
 * One address record of a DNS reply: its type, its TTL in seconds and the address as text.
 */
package app.dnsproto;

public final class DnsAnswer {
    public final DnsRecordType type;
    public final int ttl;
    public final String ip;

    public DnsAnswer(DnsRecordType type, int ttl, String ip) {
        this.type = type;
        this.ttl = ttl;
        this.ip = ip;
    }
}
