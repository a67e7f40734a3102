/*
 * Wraps a starting string in a new mutable StringBuilder for appending.
 */
package quabezo.internal

internal fun textBuilder(initial: String): StringBuilder = StringBuilder(initial)
