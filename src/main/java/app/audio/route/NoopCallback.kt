/*
 * Does nothing when invoked and fits any place that needs a () -> Unit.
 */
package app.audio.route

internal object NoopCallback : () -> Unit {
    override fun invoke() {}
}
