/*
 * Runs sign-in or sign-up for the current mode and reports through shared Compose state: success
 * calls done, failure hands the exception message to said; the caller clears busy. A cancelled
 * call (the screen left) is passed on, not reported.
 */
package app.zalritia.ui

import app.zalritia.data.Zalritia
import kotlin.coroutines.cancellation.CancellationException

internal suspend fun performSignIn(
    zalritia: Zalritia,
    mode: SignInMode,
    email: String,
    password: String,
    name: String,
    done: () -> Unit,
    said: (String?) -> Unit,
) {
    runCatching {
        when (mode) {
            SignInMode.Password -> zalritia.api.signInWithPassword(email.trim(), password)
            SignInMode.New      -> zalritia.api.signUp(
                name.trim().ifBlank { email.substringBefore('@') },
                email.trim(),
                password,
            )
        }
    }.onSuccess { done() }
        .onFailure { if (it is CancellationException) throw it; said(it.message) }
}
