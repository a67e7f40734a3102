/*
 * The address record types the resolver asks for, with their DNS wire codes.
 */
package app.dnsproto;

public enum DnsRecordType {
    A(1),
    AAAA(28);

    public final int code;

    DnsRecordType(int code) {
        this.code = code;
    }

    /** The type with this wire code, or null for any other record type (CNAME, ...). */
    public static DnsRecordType fromCode(int code) {
        for (DnsRecordType type : values()) {
            if (type.code == code) {
                return type;
            }
        }
        return null;
    }
}
