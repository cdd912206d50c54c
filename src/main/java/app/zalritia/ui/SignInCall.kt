/*
 * Runs sign-in or sign-up for the current mode and reports through shared Compose state: success
 * calls done, failure puts the exception message in said, then busy is set false.
 */
package app.zalritia.ui

import androidx.compose.runtime.MutableState
import app.zalritia.data.Zalritia

private suspend fun signInCall(
    zalritia: Zalritia,
    mode: MutableState<SignInMode>,
    email: MutableState<String>,
    password: MutableState<String>,
    name: MutableState<String>,
    done: () -> Unit,
    said: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    runCatching {
        when (mode.value) {
            SignInMode.Password -> zalritia.api.signInWithPassword(email.value.trim(), password.value)
            SignInMode.New      -> zalritia.api.signUp(
                name.value.trim().ifBlank { email.value.substringBefore('@') },
                email.value.trim(),
                password.value,
            )
        }
    }.onSuccess { done() }
        .onFailure { said.value = it.message }
    busy.value = false
}
