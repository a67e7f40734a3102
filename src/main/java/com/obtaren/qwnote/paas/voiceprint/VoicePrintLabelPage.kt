/*
 * A page of labels with the total and a more-pages flag.
 */
package com.obtaren.qwnote.paas.voiceprint

data class VoicePrintLabelPage(
    val total: Int,
    val hasMore: Boolean,
    val list: List<VoicePrintLabel>,
)
