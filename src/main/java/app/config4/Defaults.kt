/*
 * Empty class whose bare companion object lets extensions be called as Defaults.x.
 */
package app.config4

class Defaults {
    companion object
}
