/*
 * Adapts a per-card key function to lookup by index, so an out-of-range index throws from
 * items[i].
 */
package app.zalritia.ui

import app.zalritia.data.ProjectCard

// The item's key, looked up by the item's index.
class HomeGridKey(
    private val key: (ProjectCard) -> Any?,
    private val items: List<ProjectCard>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
