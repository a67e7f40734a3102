/*
 * Decides whether a target firmware version is newer by comparing dotted numeric parts.
 */
package com.obtaren.qwnote.quabezo.ota

private fun parseVersionParts(version: String): List<Int>? {
    // Drops a leading V or v and any hyphen suffix, so "V1.2.3-beta" becomes 1, 2, 3.
    val normalized = version.removePrefix("V").removePrefix("v").substringBefore('-')
    val parts = normalized.split('.')
    return buildList(parts.size) {
        for (part in parts) {
            // Any empty or non-digit part makes the whole version unparseable.
            if (part.isEmpty() || part.any { it !in '0'..'9' }) {
                return null
            }
            add(part.toIntOrNull() ?: return null)
        }
    }
}

fun isNewerFirmwareVersion(current: String, target: String): Boolean {
    val currentParts = parseVersionParts(current) ?: return false
    val targetParts = parseVersionParts(target) ?: return false
    val maxSize = maxOf(currentParts.size, targetParts.size)
    for (index in 0 until maxSize) {
        // Missing parts count as zero, so 1.2 against 1.2.0 is not newer.
        val targetPart = targetParts.getOrElse(index) { 0 }
        val currentPart = currentParts.getOrElse(index) { 0 }
        if (targetPart != currentPart) {
            return targetPart > currentPart
        }
    }
    return false
}
