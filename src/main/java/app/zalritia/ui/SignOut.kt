/*
 * Runs the suspending sign-out first; if it throws, the callback never runs.
 */
package app.zalritia.ui

import app.zalritia.data.Zalritia

// Signs out of the account, then reports it.
internal suspend fun signOut(
    zalritia: Zalritia,
    onSignOut: () -> Unit,
) {
    zalritia.api.signOut()
    onSignOut()
}
