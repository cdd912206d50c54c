/*
 * Draws the comment at index in items through Said, given the lazy item scope.
 */
package app.zalritia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import app.zalritia.data.Comment

@Composable
private fun ThreadItemContent(scope: LazyItemScope, index: Int, items: List<Comment>) {
    Said(items[index])
}
