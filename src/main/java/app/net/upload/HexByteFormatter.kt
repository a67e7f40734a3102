/*
 * Formats a byte as two lowercase hex digits, so -1 gives ff.
 */
package app.net.upload

internal class HexByteFormatter : (Byte) -> String {
    override fun invoke(value: Byte): String = "%02x".format(value.toInt() and 0xff)
}
