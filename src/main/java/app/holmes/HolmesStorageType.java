/*
 * Chooses file or memory storage, each mapped to an integer code in value.
 */
package app.holmes;

/**
 * Storage type
 */
public enum HolmesStorageType {
    HolmesStorageFile(0x00000001),
    HolmesStorageMemory(0x00000002);

    private HolmesStorageType(int value){
        this.value = value;
    }

    public final int value;
}
