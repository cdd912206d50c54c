/*
 * Home: the workspace's projects as a grid of tiles, with the workspace (team) switch, folder
 * chips, search, the account menu and the user's project and team invites. Everything is loaded
 * by load into plain Compose state; cards stays null while loading (skeleton tiles) and trouble
 * holds why the projects could not be fetched.
 */
package app.zalritia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zalritia.data.Folder
import app.zalritia.data.ProjectCard
import app.zalritia.data.Zalritia
import kotlinx.coroutines.launch

/** Loads who is signed in, the teams, invites, folders and the workspace's projects. */
internal suspend fun load(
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
    // Only the projects call below is wrapped in runCatching, so an exception from any of these
    // earlier calls ends load before cards or trouble change.
    me.value = zalritia.meOnce()
    // A null from teams() keeps the chips already on screen instead of emptying the row.
    teams.value = zalritia.teams() ?: teams.value
    invites.value = zalritia.myInvites()
    teamInvites.value = zalritia.teamInvites()
    folders.value = zalritia.folders()
    // On success the list replaces cards and any old error is cleared. On failure only trouble
    // changes, so a grid that had already loaded stays on screen and the error panel, which needs
    // cards to be null, stays hidden.
    runCatching { zalritia.projects(workspace.value) }
        .onSuccess { cards.value = it; trouble.value = null }
        .onFailure { trouble.value = it.message ?: "Something went wrong." }
}

/** Makes ws the workspace (kept as the cookie choice allows) and clears the grid for its reload. */
internal fun switchTo(
    zalritia: Zalritia,
    workspace: MutableState<String?>,
    cards: MutableState<List<ProjectCard>?>,
    folder: MutableState<String?>,
    ws: String,
) {
    // Set on the client first, so the reload that the workspace.value change below sets off
    // already fetches for ws.
    zalritia.api.workspace = ws
    folder.value = null
    // A null list shows skeleton tiles instead of the previous workspace's projects until the
    // reload lands.
    cards.value = null
    // Assigned last: Home's LaunchedEffect is keyed on this value, so this write is what starts
    // the reload.
    workspace.value = ws
}

/**
 * Holds all of Home's state in remember slots and passes the MutableState holders themselves, not
 * their values, to the load, switch and refresh helpers so they can write results back. The
 * searching, query and menu flags never leave this function.
 */
@Composable
fun Home(zalritia: Zalritia, onOpen: (Route) -> Unit, onManageCookies: () -> Unit, onSignedOut: () -> Unit) {
    // Coroutines launched here belong to the composition and are cancelled when Home leaves it.
    val scope = rememberCoroutineScope()
    val teams = remember { mutableStateOf<List<Zalritia.Team>>(emptyList()) }
    // Starts from the workspace the client already holds, so the first effect run fetches that
    // workspace's projects.
    val workspace = remember { mutableStateOf(zalritia.api.workspace) }
    // Null means loading. The grid shows six skeleton tiles, or the error panel when trouble is
    // also set.
    val cards = remember { mutableStateOf<List<ProjectCard>?>(null) }
    val trouble = remember { mutableStateOf<String?>(null) }
    val folders = remember { mutableStateOf<List<Folder>>(emptyList()) }
    val invites = remember { mutableStateOf<List<Zalritia.Invite>>(emptyList()) }
    val teamInvites = remember { mutableStateOf<List<Zalritia.TeamInvite>>(emptyList()) }
    val me = remember { mutableStateOf<Zalritia.Me?>(null) }
    // PullToRefreshBox reads this as its refreshing flag, and refreshHome is the only call here
    // that receives the holder.
    val refreshing = remember { mutableStateOf(false) }
    // Id of the selected folder chip. Null shows projects from every folder.
    val folder = remember { mutableStateOf<String?>(null) }
    var searching by remember { mutableStateOf(false) }
    var query by remember { mutableStateOf("") }
    var menu by remember { mutableStateOf(false) }
    // reload takes no arguments; it is called by the workspace effect, the Try again button and
    // answer.
    val reload = rememberReloadHome(zalritia, teams, workspace, cards, trouble, folders, invites, teamInvites, me)
    val switch = rememberSwitchTo(zalritia, workspace, cards, folder)
    // Each workspace change reloads the grid for it.
    LaunchedEffect(workspace.value) { reload() }
    // An invite's answer runs, then Home reloads; a joined team becomes the workspace.
    fun answer(job: suspend () -> String?) {
        // Exceptions from the job become null. A non-null result goes to switch, whose workspace
        // change reloads Home; a null result or a failure calls reload(). For example, a join that
        // returns a team id makes that team the workspace.
        scope.launch { runCatching { job() }.getOrNull()?.let { switch(it) } ?: reload() }
    }

    // statusBarsPadding keeps the top bar below the system status bar.
    Column(Modifier.fillMaxSize().statusBarsPadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
            // weight(1f) gives the team chips the width the two buttons leave, and the chips
            // scroll sideways when there are more of them.
            LazyRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(teams.value.size) { i ->
                    val t = teams.value[i]
                    // A chip is selected when its team id equals the current workspace, and
                    // tapping it switches to that team.
                    Chip(t.name, t.id == workspace.value, { switch(t.id) }, "users")
                }
            }
            // Toggling also clears the query, so closing the field drops the filter and reopening
            // it starts empty.
            IconButton("search", "Search", { searching = !searching; query = "" })
            Box {
                IconButton("user", "Account", { menu = true })
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = K.c.surface) {
                    // The heading falls back from name to email to an empty string.
                    me.value?.let { Text(it.name ?: it.email ?: "", K.t.smallStrong, modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) }
                    me.value?.email?.let { Text(it, K.t.small, K.c.text3, Modifier.padding(horizontal = 12.dp)) }
                    DropdownMenuItem(text = HomeSlots.cookieChoiceText, leadingIcon = HomeSlots.cookieChoiceIcon,
                        onClick = { menu = false; onManageCookies() })
                    // The menu closes first, and signOut is suspend, so it runs in Home's scope
                    // before onSignedOut is handed on.
                    DropdownMenuItem(text = HomeSlots.signOutText, leadingIcon = HomeSlots.signOutIcon,
                        onClick = { menu = false; scope.launch { signOut(zalritia, onSignedOut) } })
                }
            }
        }
        if (searching) {
            // autoFocus puts the cursor in the field as soon as it appears.
            Field(query, { query = it }, "Search projects", Modifier.fillMaxWidth().padding(horizontal = 16.dp), autoFocus = true,
                trailing = HomeSlots.searchIcon)
        }
        // Pulling calls refreshHome with the same state holders that reload uses.
        PullToRefreshBox(
            refreshing.value,
            { scope.launch { refreshHome(refreshing, zalritia, teams, workspace, cards, trouble, folders, invites, teamInvites, me) } },
            Modifier.weight(1f).fillMaxWidth(),
        ) {
            val list = cards.value
            // The error panel needs both no list and a reason. A failed refresh after a successful
            // load leaves cards set, so the grid stays instead.
            if (list == null && trouble.value != null) {
                Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Center, horizontalAlignment = Alignment.CenterHorizontally) {
                    EmptyState(Crew.Skye, "Couldn't load your projects", trouble.value!!)
                    Button("Try again", { scope.launch { reload() } }, look = Look.Secondary, icon = "refresh-cw")
                }
                // Returns from the box's content lambda, so no grid is built under the error
                // panel.
                return@PullToRefreshBox
            }
            // Filters by folder first, then by the trimmed query without regard to case. For
            // example, " cafe " matches "Harbor Cafe". A null list yields an empty list here.
            val shown = list.orEmpty()
                .filter { folder.value == null || it.folderId == folder.value }
                .filter { query.isBlank() || it.name.contains(query.trim(), ignoreCase = true) }
            // Adaptive(150.dp) fits as many columns of at least 150dp as the width allows. On a
            // 360dp-wide screen, the 24dp of padding leaves 336dp, and (336 + 8) / (150 + 8)
            // rounds down to 2 columns.
            LazyVerticalGrid(
                GridCells.Adaptive(150.dp), Modifier.fillMaxSize(),
                contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Full-width items use maxLineSpan, so headers and notes take a whole row whatever
                // the column count.
                item(span = { GridItemSpan(maxLineSpan) }, content = HomeSlots.projectsHeader)
                // One full-width item holds every project and team invite row, and it appears only
                // when at least one invite exists.
                if (invites.value.isNotEmpty() || teamInvites.value.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                    Column {
                        // The role "viewer" reads "can view" and any other role reads "can edit".
                        // A null sender is dropped, so a viewer invite from "Ada" reads "Ada · can
                        // view".
                        invites.value.forEach { inv ->
                            ListRow(inv.name, listOfNotNull(inv.from, if (inv.role == "viewer") "can view" else "can edit").joinToString(" · "), icon = "mail",
                                trailing = { Row {
                                    // Both answers go through answer, so Home reloads once the
                                    // server call finishes.
                                    Button("Decline", { answer { declineInvite(zalritia, inv) } }, look = Look.Quiet, small = true)
                                    Button("Accept", { answer { acceptInvite(zalritia, inv) } }, small = true)
                                } })
                        }
                        // Team invites show their role string as stored, joined to the sender with
                        // " · ".
                        teamInvites.value.forEach { t ->
                            ListRow(t.team, listOfNotNull(t.from, t.role).joinToString(" · "), icon = "users",
                                trailing = { Row {
                                    Button("Decline", { answer { declineTeamInvite(zalritia, t) } }, look = Look.Quiet, small = true)
                                    // Join's result can be a team id, which answer turns into a
                                    // workspace switch.
                                    Button("Join", { answer { joinTeamInvite(zalritia, t) } }, small = true)
                                } })
                        }
                    }
                }
                // The folder chip row is built only when the workspace has folders.
                if (folders.value.isNotEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(folders.value.size) { i ->
                            val f = folders.value[i]
                            // A chip is selected when its id is the current folder filter.
                            Chip(f.name, folder.value == f.id, rememberFolderToggle(f, folder), "folder")
                        }
                    }
                }
                // A null list can only reach this point while trouble is null, because the error
                // case returned above.
                if (list == null) items(6, itemContent = HomeSlots.skeletonItem)
                else if (shown.isEmpty()) item(span = { GridItemSpan(maxLineSpan) }) {
                    Note(Crew.Juno, if (list.isEmpty()) "No projects here yet." else "No projects match.")
                }
                else items(shown.size, key = { shown[it].id }, contentType = HomeGridContentType({ "tile" }, shown)) { i ->
                    HomeGridItemContent(this, i, shown, zalritia, onOpen, folders)
                }
            }
        }
    }
}
