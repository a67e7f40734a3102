/*
 * Ranks log entries by priority, each with a fixed integer code in value; codes rise from debug to
 * fatal, with realtime set far above.
 */
package app.holmes;

/**
 * Entry priority levels.
 */
public enum HolmesLevel {
    /**
     * Debug level
     */
    HolmesLevelDebug(0x00000001),
    /**
     * Information level
     */
    HolmesLevelInfo(0x0000000A),
    /**
     * Warning level
     */
    HolmesLevelWarning(0x00000014),
    /**
     * Error level
     */
    HolmesLevelError(0x0000001E),
    /**
     * Fatal level
     */
    HolmesLevelFatal(0x00000028),
    /**
     * Realtime level
     */
    HolmesLevelRealtime(0x000003E7);


    public final int value;

    HolmesLevel(int value){
        this.value = value;
    }
}
