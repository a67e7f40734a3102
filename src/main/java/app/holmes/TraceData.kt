/*
 * A buffered trace record replayed through holmesTrace, carrying an event type, a subtype and
 * key-value pairs. equals, hashCode and toString cover all eight fields, so records with equal
 * content are equal and hash the same.
 */
package app.holmes

import com.alibaba.dingtalk.holmesinterface.HolmesKeyValuePair

class TraceData(
        val module: String?,
        val category: String?,
        val level: HolmesLevel,
        val traceId: String?,
        val name: String?,
        val event: HolmesEventType,
        val eventSubtype: Int,
        val keyValues: List<HolmesKeyValuePair>?
) : HolmesEntry() {

    /**
     * Null fields, including a null keyValues list, hash as 0, and a non-null list hashes from its
     * elements in order.
     */
    override fun hashCode(): Int {
        var hash = module.hashCode()
        hash = hash * 31 + category.hashCode()
        hash = hash * 31 + level.hashCode()
        hash = hash * 31 + traceId.hashCode()
        hash = hash * 31 + name.hashCode()
        hash = hash * 31 + event.hashCode()
        hash = hash * 31 + eventSubtype.hashCode()
        hash = hash * 31 + keyValues.hashCode()
        return hash
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || other !is TraceData) return false

        if (module != other.module) return false
        if (category != other.category) return false
        if (level != other.level) return false
        if (traceId != other.traceId) return false
        if (name != other.name) return false
        if (event != other.event) return false
        if (eventSubtype != other.eventSubtype) return false
        // List equality is element-wise and depends on order, using HolmesKeyValuePair's own
        // equals.
        if (keyValues != other.keyValues) return false

        return true
    }

    override fun toString(): String {
        // Null fields print as null, and keyValues prints through the list's toString.
        return "TraceData(module=$module, category=$category, level=$level, traceId=$traceId, name=$name, event=$event, eventSubtype=$eventSubtype, keyValues=$keyValues)"
    }
}
