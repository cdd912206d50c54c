/*
 * Turns a list position into the content type of the item there.
 */
package app.zalritia.ui

private class ThreadItemsTypeAt<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? =
        contentType(items[index])
}
