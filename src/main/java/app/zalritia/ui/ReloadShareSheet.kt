/*
 * Reloads the share sheet's people and waiting lists for entry id by handing every argument
 * straight to loadShareSheet.
 */
package app.zalritia.ui

import androidx.compose.runtime.MutableState

import app.zalritia.data.Zalritia
import app.zalritia.data.Person

private suspend fun reloadShareSheet(
    owner: Boolean,
    zalritia: Zalritia,
    id: String,
    people: MutableState<List<Person>>,
    waiting: MutableState<List<Pair<String, String>>>,
) {
    loadShareSheet(owner, zalritia, id, people, waiting)
}
