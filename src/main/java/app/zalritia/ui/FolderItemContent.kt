/*
 * Draws the entry at a given index as a chip; all entries share folderState, which both marks the
 * selected chip and receives the clicked id.
 */
package app.zalritia.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.zalritia.data.Folder

// one chip per folder in the Home list, marked when it is the selected folder
internal class FolderItemContent(
    val items: List<Folder>,
    val folderState: MutableState<String?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val f = items[i]
        // Remembering per folder keeps the click lambda stable across recompositions.
        Chip(f.name, folderState.value == f.id, remember(f) { { folderState.value = f.id } }, "folder")
    }
}
