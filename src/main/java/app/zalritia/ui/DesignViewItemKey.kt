/*
 * Adapts a key function of index and screen into one of index alone by looking up items.
 */
package app.zalritia.ui

import app.zalritia.data.Screen

/* Key for a lazy list item, computed from its index and screen. */
internal class DesignViewItemKey(private val key: (Int, Screen) -> Any, private val items: List<Screen>) : ((Int) -> Any) {
    override fun invoke(index: Int) = key(index, items[index])
}
