/*
 * Keeps ready, complete embeddings grouped by label key; a label survives only if all its entries
 * agree, so conflicting results for one label are discarded entirely.
 */
package com.obtaren.qwnote.paas.voiceprint

import com.obtaren.qwnote.paas.voiceprint.idl.VoicePrintLabelEmbedding

fun selectReadyLabels(
    results: List<VoicePrintLabelEmbedding>
): List<VoicePrintLabelEmbedding> = results
    .filter {
        it.status == "READY" &&
            it.labelKey.isNotBlank() &&
            it.requestId.isNotBlank() &&
            it.version.isNotBlank() &&
            isUsableEmbeddingVector(it.dimension, it.vector)
    }
    .groupBy { it.labelKey }
    .filterValues { duplicates ->
        val first = duplicates.first()
        // Each entry is compared with the first: two identical entries for label A both stay,
        // while differing versions drop both.
        duplicates.all {
            it.version == first.version &&
                it.dimension == first.dimension &&
                it.vector == first.vector &&
                it.labeledUid == first.labeledUid &&
                it.labeledNick == first.labeledNick &&
                it.isCustom == first.isCustom
        }
    }
    .values
    .flatten()
