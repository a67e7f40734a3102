/*
 * Starts a log line with the prefix after checking that the two named values are not null.
 */
package logging

fun createBuilder(first: Any?, firstName: String, second: Any?, secondName: String, prefix: String): StringBuilder {
    requireNotNull(first) { firstName }
    requireNotNull(second) { secondName }
    return StringBuilder(prefix)
}
