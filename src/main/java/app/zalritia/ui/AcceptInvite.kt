/*
 * Calls accept with the invite's id, then returns null once it completes.
 */
package app.zalritia.ui

import app.zalritia.data.Zalritia

// accepts an invite; there is no result to hand back
internal suspend fun acceptInvite(zalritia: Zalritia, inv: Zalritia.Invite): String? {
    zalritia.accept(inv.id)
    return null
}
