package app.holmes

/**
 * An entry buffered by [LaunchHolmesCache] until it is flushed.
 */
sealed class HolmesEntry
