/*
 * Ranks reference voice-print vectors against a query by cosine similarity. A reference is kept
 * only if it has the same version as the query, its dimension matches both the query and its own
 * vector length, and it scores at or above the threshold. bestMatch takes the key of the
 * top-ranked entry.
 */
package com.obtaren.qwnote.paas.voiceprint

object VoicePrintCosineMatcher {
    fun compare(query: VoicePrintVector, references: List<VoicePrintVector>): List<VoicePrintMatch> {
        if (query.version.isBlank() || query.dimension != query.vector.size) return emptyList()
        return references
            .mapNotNull { reference ->
                if (reference.version != query.version) return@mapNotNull null
                if (reference.dimension != query.dimension || reference.dimension != reference.vector.size) {
                    return@mapNotNull null
                }
                val similarity = cosineSimilarity(query.vector, reference.vector) ?: return@mapNotNull null
                // Scores below 0.55 are dropped, so bestMatch returns null when no reference
                // reaches this threshold.
                if (similarity < MATCH_THRESHOLD) return@mapNotNull null
                VoicePrintMatch(key = reference.key, similarity = similarity)
            }
            .sortedWith(compareByDescending<VoicePrintMatch> { it.similarity }.thenBy { it.key })
    }

    fun bestMatch(query: VoicePrintVector, references: List<VoicePrintVector>): String? =
        compare(query, references).firstOrNull()?.key

    private const val MATCH_THRESHOLD = 0.55
}
