/*
 * Calls decline with the invite's id, then returns null once it finishes.
 */
package app.zalritia.ui

import app.zalritia.data.Zalritia

// declines an invite; there is no result to hand back
internal suspend fun declineInvite(zalritia: Zalritia, inv: Zalritia.Invite): String? {
    zalritia.decline(inv.id)
    return null
}
