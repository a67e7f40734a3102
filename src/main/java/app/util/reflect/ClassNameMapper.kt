/*
 * Returns the name of an argument cast to Class; any other type throws.
 */
package app.util.reflect

internal class ClassNameMapper : (Any) -> String {
    override fun invoke(clazz: Any): String = (clazz as Class<*>).name
}
