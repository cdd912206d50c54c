/*
 * Remembers a folder toggle: for example, with state "a" and folder "a" it sets null, and
 * otherwise it sets the folder's id.
 */
package app.zalritia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.zalritia.data.Folder

@Composable
internal fun rememberFolderToggle(folder: Folder, folderState: MutableState<String?>): () -> Unit =
    remember(folder.id) {
        { folderState.value = if (folderState.value == folder.id) null else folder.id }
    }
