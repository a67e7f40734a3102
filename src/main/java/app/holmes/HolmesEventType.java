/*
 * Classifies events as duration, metadata or information text, each carrying the fixed integer
 * code in value.
 */
package app.holmes;

/**
 * Event type definitions
 */
public enum HolmesEventType {
    /**
     * duration event
     */
    HolmesDurationEvent(0x00000001),
    /**
     * metadata event
     */
    HolmesMetadataEvent(0x00000002),
    /**
     * information text event
     */
    HolmesInfoEvent(0x00000003);

    public final int value;

    HolmesEventType(int value){
        this.value = value;
    }
}
