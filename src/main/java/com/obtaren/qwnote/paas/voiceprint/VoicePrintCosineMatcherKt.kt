/*
 * Computes cosine similarity of two equal-length vectors, returning null for empty, mismatched,
 * non-finite or all-zero input. A separate check accepts an embedding only if it has the declared
 * positive size, finite entries and at least one nonzero value.
 */
@file:JvmName("VoicePrintCosineMatcherKt")

package com.obtaren.qwnote.paas.voiceprint

import kotlin.math.abs
import kotlin.math.sqrt

fun cosineSimilarity(left: List<Double>, right: List<Double>): Double? {
    if (left.isEmpty() || left.size != right.size) return null
    if (left.any { !it.isFinite() } || right.any { !it.isFinite() }) return null
    // Scale by the largest magnitude so the squared sums cannot overflow.
    val leftScale = left.maxOf { abs(it) }
    val rightScale = right.maxOf { abs(it) }
    if (leftScale == 0.0 || rightScale == 0.0) return null
    val leftNorm = sqrt(left.sumOf { value ->
        val scaled = value / leftScale
        scaled * scaled
    })
    val rightNorm = sqrt(right.sumOf { value ->
        val scaled = value / rightScale
        scaled * scaled
    })
    // If scale times norm overflows to infinity, each entry is divided in two steps instead; for
    // example, a scale of 1e308 with a norm of 2 overflows, so the entry is divided by 1e308 and
    // then by 2.
    val leftNormScale = leftScale * leftNorm
    val rightNormScale = rightScale * rightNorm
    val similarity = left.indices.sumOf { index ->
        val leftUnit = if (leftNormScale.isFinite()) {
            left[index] / leftNormScale
        } else {
            left[index] / leftScale / leftNorm
        }
        val rightUnit = if (rightNormScale.isFinite()) {
            right[index] / rightNormScale
        } else {
            right[index] / rightScale / rightNorm
        }
        leftUnit * rightUnit
    }
    // Clamped because rounding can push the sum slightly past the range of -1 to 1.
    return similarity.coerceIn(-1.0, 1.0)
}

fun isUsableEmbeddingVector(dimension: Int, vector: List<Double>): Boolean {
    if (dimension <= 0 || vector.size != dimension) return false
    if (vector.any { !it.isFinite() }) return false
    return vector.any { it != 0.0 }
}
