/*
 * Receives each decoded value by field order number, one call per present field.
 */
package app.codec;

public interface Decodable {
    void decode(int order, Object value);
}
