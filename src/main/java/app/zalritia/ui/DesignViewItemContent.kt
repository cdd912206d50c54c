/*
 * Renders one lazy-list row. It looks up the screen at the index, marks it selected when its key
 * equals at.value, and sends clicks to designViewPick with the shared at, where and web holders.
 */
package app.zalritia.ui

import android.webkit.WebView
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import app.zalritia.data.Screen

/** Shows a chip for each screen; the chip of the current screen is selected and a click picks its screen. */
internal class DesignViewItemContent(
    private val items: List<Screen>, private val where: State<(String) -> Unit>, private val at: MutableState<String>, private val web: MutableState<WebView?>
) : @Composable ((LazyItemScope, Int) -> Unit) {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        // The lambda is kept across recompositions until where or item changes; at and web are
        // held as state objects, so a click reads their values at click time.
        val onClick = remember(where, item) {
            ({
                designViewPick(at, where, web, item.key)
            })
        }
        Chip(item.name, item.key == at.value, onClick)
    }
}
