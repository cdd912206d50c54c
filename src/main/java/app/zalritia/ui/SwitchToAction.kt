/*
 * Keeps one stable switch callback across recompositions: it passes its String argument to
 * switchTo along with these states, and is rebuilt only when any key changes.
 */
package app.zalritia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.zalritia.data.Zalritia
import app.zalritia.data.ProjectCard

@Composable
internal fun rememberSwitchTo(
    zalritia: Zalritia,
    workspace: MutableState<String?>,
    cards: MutableState<List<ProjectCard>?>,
    folder: MutableState<String?>,
): (String) -> Unit =
    remember(zalritia, workspace, cards, folder) {
        { ws -> switchTo(zalritia, workspace, cards, folder, ws) }
    }
