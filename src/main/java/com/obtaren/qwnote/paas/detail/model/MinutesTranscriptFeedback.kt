/*
 * Records a user's rating of a transcript: no rating yet, like, or dislike.
 */
package com.obtaren.qwnote.paas.detail.model

enum class MinutesTranscriptFeedback {
    NONE,
    LIKE,
    DISLIKE
}
