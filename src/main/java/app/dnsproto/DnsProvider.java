/*
 * The DNS server kinds an answer can come from. value is the name stored with each cached record
 * (DnsDatasourceImpl reads it back), typeName the one logged; priority orders answers, lower first.
 */
package app.dnsproto;

public enum DnsProvider {
    ALIDNS("alidns", 1),
    CLOUDFLARE("cloudflare", 2),
    GOOGLE("googledns", 3),
    LOCALDNS("localdns", 4);

    public final String value;
    public final String typeName;
    public final int priority;

    DnsProvider(String value, int priority) {
        this.value = value;
        this.typeName = value;
        this.priority = priority;
    }

    public String getValue() {
        return value;
    }
}
