/*
 * Declares an empty class whose only member is an empty companion object.
 */
package app.config2

class ConfigHolders {

    companion object
}
