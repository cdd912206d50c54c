/*
 * Adapts a per-card content-type function to an index lookup, so callers pass only a position in
 * items.
 */
package app.zalritia.ui

import app.zalritia.data.ProjectCard

// The item's content type, looked up by the item's index.
class HomeGridContentType(
    private val contentType: (ProjectCard) -> Any?,
    private val items: List<ProjectCard>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
