/*
 * Formats one byte as two hex digits, so 10 gives "0a" and -1 gives "ff".
 */
package app.audio.route

/** Byte -> two-digit lowercase hex formatter. */
internal object ByteToHex : (Byte) -> String {
    override fun invoke(b: Byte): String = String.format("%02x", b)
}
