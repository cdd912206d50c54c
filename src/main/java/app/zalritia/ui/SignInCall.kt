/*
 * Runs sign-in or sign-up for the current mode and reports through shared Compose state: success
 * calls done, failure hands the exception message to said; the caller clears busy.
 */
package app.zalritia.ui

import app.zalritia.data.Zalritia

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
        .onFailure { said(it.message) }
}
