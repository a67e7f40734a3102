/*
 * Tags a record's kind with a fixed integer code kept in value; the user kind sits far above the
 * rest.
 */
package app.holmes;

/**
 * Record type.
 */
public enum HolmesRecordType {
    HolmesRecordLog(0x00000000),
    HolmesRecordTrace(0x00000001),
    HolmesRecordEvent(0x00000002),
    HolmesRecordUser(0x00007530);

    HolmesRecordType(int value){
        this.value = value;

    }

    public final int value;
}
