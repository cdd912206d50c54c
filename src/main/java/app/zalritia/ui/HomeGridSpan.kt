/*
 * Turns a per-card span lambda, which has a span-scope receiver, into a plain function of scope
 * and index that reads the card from items.
 */
package app.zalritia.ui

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

import app.zalritia.data.ProjectCard

// The item's span, looked up by the item's index.
class HomeGridSpan(
    private val span: LazyGridItemSpanScope.(ProjectCard) -> GridItemSpan,
    private val items: List<ProjectCard>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    // The receiver lambda is invoked with scope passed as its first argument.
    override fun invoke(scope: LazyGridItemSpanScope, i: Int): GridItemSpan = span(scope, items[i])
}
