/*
 * Sends a decline for the invite's id, then yields null.
 */
package app.zalritia.ui

import app.zalritia.data.Zalritia

// declines a team invite; there is no result to hand back
internal suspend fun declineTeamInvite(zalritia: Zalritia, t: Zalritia.TeamInvite): String? {
    zalritia.declineTeam(t.id); return null
}
