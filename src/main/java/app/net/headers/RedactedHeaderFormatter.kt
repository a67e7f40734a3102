/*
 * Formats the header at a given index as name=value, with the value passed through
 * LiteRpcLogRedactor.redactNamedValue along with its name.
 */
package app.net.headers

import com.obtaren.qwnote.rpc.LiteRpcLogRedactor
import okhttp3.Headers

internal class RedactedHeaderFormatter(
    private val headers: Headers,
) : (Int) -> String {
    override fun invoke(index: Int): String {
        val name = headers.name(index)
        val value = headers.value(index)
        return "$name=${LiteRpcLogRedactor.redactNamedValue(name, value)}"
    }
}
