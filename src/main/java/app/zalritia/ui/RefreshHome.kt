/*
 * Wraps the shared load routine so the refreshing flag reads true while it runs and false once it
 * returns.
 */
package app.zalritia.ui

import androidx.compose.runtime.MutableState

import app.zalritia.data.Folder
import app.zalritia.data.Zalritia
import app.zalritia.data.ProjectCard

/** Reloads the home screen, marking it as refreshing meanwhile. */
internal suspend fun refreshHome(
    refreshing: MutableState<Boolean>,
    zalritia: Zalritia,
    teams: MutableState<List<Zalritia.Team>>,
    workspace: MutableState<String?>,
    cards: MutableState<List<ProjectCard>?>,
    trouble: MutableState<String?>,
    folders: MutableState<List<Folder>>,
    invites: MutableState<List<Zalritia.Invite>>,
    teamInvites: MutableState<List<Zalritia.TeamInvite>>,
    me: MutableState<Zalritia.Me?>,
) {
    refreshing.value = true
    // Suspends until load finishes, so the flag is cleared only after all the passed states have
    // been handed to it.
    load(zalritia, teams, workspace, cards, trouble, folders, invites, teamInvites, me)
    refreshing.value = false
}
