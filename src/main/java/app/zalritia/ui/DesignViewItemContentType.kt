/*
 * Returns a null content type for every index.
 */
package app.zalritia.ui

import app.zalritia.data.Screen

/** Content type for a lazy list item; no type is given, so every item shares one. */
internal class DesignViewItemContentType(private val items: List<Screen>) : ((Int) -> Any?) {
    override fun invoke(index: Int): Any? {
        // Throws for an index outside items before null is returned.
        items[index]
        return null
    }
}
