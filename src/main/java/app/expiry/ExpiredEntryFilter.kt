/*
 * Predicate that flags a map entry whose numeric value is more than 60 seconds older than the
 * given timestamp.
 */
package app.expiry

class ExpiredEntryFilter(private val timestamp: Long) : Function1<MutableMap.MutableEntry<*, *>, Boolean>{
    override fun invoke(p1: MutableMap.MutableEntry<*, *>): Boolean {
        return timestamp - (p1.value as Number).toLong() > 60 * 1000
    }
}
