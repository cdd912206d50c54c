/*
 * Adapts a per-string content-type function to an index lookup; indices outside items throw.
 */
package app.zalritia.ui

// The item's content type, looked up by the item's index.
class NestedGridContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
