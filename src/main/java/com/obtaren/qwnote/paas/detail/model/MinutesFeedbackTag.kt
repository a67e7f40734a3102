/*
 * Immutable feedback tag made of a key and its text.
 */
package com.obtaren.qwnote.paas.detail.model

data class MinutesFeedbackTag(
    val key: String,
    val text: String,
)
