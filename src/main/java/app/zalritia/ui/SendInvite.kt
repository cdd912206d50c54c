/*
 * Sends an invite for entry id, reports the outcome in said, and on success clears the email field
 * and reloads both share sheet lists.
 */
package app.zalritia.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import app.zalritia.data.Zalritia
import app.zalritia.data.Person

private suspend fun sendInvite(
    owner: Boolean,
    zalritia: Zalritia,
    id: String,
    email: MutableState<String>,
    role: MutableIntState,
    said: MutableState<String?>,
    people: MutableState<List<Person>>,
    waiting: MutableState<List<Pair<String, String>>>,
    sending: MutableState<Boolean>,
) {
    runCatching {
        // Role index 0 maps to "editor"; any other index maps to "viewer".
        zalritia.invite(id, email.value.trim(), if (role.intValue == 0) "editor" else "viewer")
    }.onSuccess {
        // Built before the field is cleared, so the message still names the invited address.
        said.value = "Invite sent to ${email.value.trim()}."
        email.value = ""
        loadShareSheet(owner, zalritia, id, people, waiting)
    }.onFailure { said.value = it.message }
    // Reset after success or a caught failure.
    sending.value = false
}
