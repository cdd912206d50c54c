package app.zalritia.ui

import app.zalritia.data.Zalritia

// joins the team of an invite and hands back what joinTeam returns
internal suspend fun joinTeamInvite(zalritia: Zalritia, t: Zalritia.TeamInvite): String? = zalritia.joinTeam(t.id)
