/*
 * Names the serialization formats, binary, JSON and plain text, each paired with the fixed integer
 * code stored in value.
 */
package app.holmes;

/**
 * Serialize support.
 */
public enum HolmesSerializeType {
    /**
     * Binary Type.
     */
    HolmesSerializeBinary(0x00000001),
    /**
     * JSON Type.
     */
    HolmesSerializeJson(0x00000002),
    /**
     * Plain-Text Type.
     */
    HolmesSerializeText1(0x00000003);

    HolmesSerializeType(int value){
        this.value = value;

    }

    public final int value;
}
