/*
 * Adapts a per-string key function to lookup by index into items.
 */
package app.zalritia.ui

// The item's key, looked up by the item's index.
class NestedGridKey(
    private val key: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
