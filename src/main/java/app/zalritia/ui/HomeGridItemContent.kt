/*
 * Draws the tile for items[i], takes the folder name from the current folders list by matching
 * ids, and remembers a click that opens the project route.
 */
package app.zalritia.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.zalritia.data.Folder
import app.zalritia.data.Zalritia
import app.zalritia.data.ProjectCard

// A single project tile, labelled with the name of its folder if it has one.
@Composable
fun HomeGridItemContent(
    scope: LazyGridItemScope,
    i: Int,
    items: List<ProjectCard>,
    zalritia: Zalritia,
    go: (Route) -> Unit,
    folders: MutableState<List<Folder>>,
) {
    val card = items[i]
    // If no folder's id matches card.folderId, folderName stays null.
    val folderName = folders.value.firstOrNull { it.id == card.folderId }?.name
    // Keyed on go and card, so the same lambda survives recomposition.
    val onClick = remember(go, card) { { go(Route.Project(card.id, card.name)) } }
    Tile(zalritia, card, folderName, onClick)
}
