/*
 * Turns a list position into the key of the item there; an out-of-range index throws.
 */
package app.zalritia.ui

private class ThreadItemsKeyAt<T>(
    private val key: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        key(items[index])
}
