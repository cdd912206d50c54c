package app.zalritia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import app.zalritia.data.Folder
import app.zalritia.data.Zalritia
import app.zalritia.data.ProjectCard

/** Reloads the home screen's data. */
@Composable
internal fun rememberReloadHome(
    zalritia: Zalritia,
    teams: MutableState<List<Zalritia.Team>>,
    workspace: MutableState<String?>,
    cards: MutableState<List<ProjectCard>?>,
    trouble: MutableState<String?>,
    folders: MutableState<List<Folder>>,
    invites: MutableState<List<Zalritia.Invite>>,
    teamInvites: MutableState<List<Zalritia.TeamInvite>>,
    me: MutableState<Zalritia.Me?>,
): suspend () -> Unit = remember(zalritia, teams, workspace, cards, trouble, folders, invites, teamInvites, me) {
    { load(zalritia, teams, workspace, cards, trouble, folders, invites, teamInvites, me) }
}
