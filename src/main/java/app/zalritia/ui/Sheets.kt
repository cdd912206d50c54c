/*
 * Bottom sheets for sharing a project and for working with comments, all drawn through the private
 * Sheet wrapper. ShareSheet loads members and, for owners, pending invites from Zalritia, sends
 * invites, and renders each member as a Member row whose role changes call back to reload the
 * lists. CommentsSheet lists top-level comments split into open and resolved, ThreadSheet shows
 * one root comment with its replies plus reply and resolve actions, and NewComment gathers text
 * for a new comment. State is local Compose state, and network calls run in coroutine scopes tied
 * to the composition.
 */
package app.zalritia.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import app.zalritia.data.Comment
import app.zalritia.data.Zalritia
import app.zalritia.data.Person
import app.zalritia.data.Screen
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun Sheet(onClose: () -> Unit, content: @Composable () -> Unit) {
    // Opens fully expanded because the partially expanded stop is skipped, and any dismissal
    // (swipe, scrim tap, back) goes to onClose.
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true),
        containerColor = K.c.surface,
        scrimColor = Color(0x52000000),
    ) {
        // Navigation-bar and IME insets are applied before the extra 16dp bottom padding, so the
        // content stays above the keyboard with a gap below it.
        Box(
            Modifier
                .padding(horizontal = 20.dp)
                .navigationBarsPadding()
                .imePadding()
                .padding(bottom = 16.dp)
        ) { content() }
    }
}

@Composable
fun Face(name: String, size: Int = 32) {
    // Shows the uppercased first character of name; an empty name leaves the circle blank because
    // take(1) of an empty string is empty.
    Box(
        Modifier.size(size.dp).clip(CircleShape).background(K.c.selected),
        contentAlignment = Alignment.Center
    ) { Text(name.take(1).uppercase(), style = K.t.smallStrong) }
}

@Composable
fun ShareSheet(zalritia: Zalritia, id: String, owner: Boolean, onClose: () -> Unit) {
    // Jobs launched here are cancelled when the sheet leaves the composition.
    val scope = rememberCoroutineScope()
    // Null means the first load has not finished, which shows the Waiting row; a failed load gives
    // an empty list instead.
    var people by remember { mutableStateOf<List<Person>?>(null) }
    // Pairs of (email, role), destructured that way when listed below.
    var waiting by remember { mutableStateOf<List<Pair<String, String>>>(emptyList()) }
    var email by remember { mutableStateOf("") }
    // Index into the Segmented options: 0 is "Can edit" and 1 is "Can view".
    var level by remember { mutableIntStateOf(0) }
    var error by remember { mutableStateOf<String?>(null) }
    var working by remember { mutableStateOf(false) }

    // Members fall back to an empty list on failure; pending invites are only visible to the owner.
    suspend fun load() {
        people = runCatching { zalritia.members(id) }.getOrDefault(emptyList())
        if (owner) waiting = zalritia.invites(id)
    }

    // Keyed on id, so a different project id cancels the running load and starts a new one.
    LaunchedEffect(id) { load() }

    Sheet(onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("Share", style = K.t.heading)
            if (owner) {
                Field(email, { email = it }, "Their email", Modifier.fillMaxWidth(),
                    keyboard = KeyboardType.Email, imeAction = ImeAction.Send)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Segmented(listOf("Can edit", "Can view"), level, { level = it }, Modifier.weight(1f))
                    Spacer(Modifier.width(10.dp))
                    // The button is enabled only once the text contains '@'. working is set before
                    // launching so the loading state appears at once.
                    Button("Send invite", enabled = email.contains('@'), small = true, loading = working, onClick = {
                        working = true
                        scope.launch {
                            error = null
                            // Maps the segment to a role string, for example level 1 sends
                            // "viewer". The email is trimmed before sending.
                            runCatching { zalritia.invite(id, email.trim(), if (level == 0) "editor" else "viewer") }
                                .onSuccess { email = ""; load() }
                                .onFailure { error = it.message ?: it.toString() }
                            // Runs after either outcome because runCatching has already absorbed
                            // the failure.
                            working = false
                        }
                    })
                }
                error?.let { Text(it, style = K.t.small, color = K.c.text2) }
            }
            SectionLabel("On this project")
            val list = people
            if (list == null) Waiting("Finding who's on it")
            list?.forEach { p ->
                Member(zalritia, id, p, owner) { scope.launch { load() } }
            }
            waiting.forEach { (mail, role) ->
                ListRow(mail, "Invited · " + if (role == "viewer") "can view" else "can edit", icon = "mail")
            }
        }
    }
}

@Composable
private fun Member(zalritia: Zalritia, id: String, p: Person, owner: Boolean, changed: () -> Unit) {
    val scope = rememberCoroutineScope()
    var menu by remember { mutableStateOf(false) }
    var working by remember { mutableStateOf(false) }
    // Closes the menu and shows the spinner, then runs job. Errors are swallowed, and changed()
    // and the spinner reset always follow.
    fun change(job: suspend () -> Unit) {
        menu = false; working = true
        scope.launch { runCatching { job() }; changed(); working = false }
    }
    // Display name falls back from name to email to "Someone".
    val name = p.name ?: p.email ?: "Someone"
    ListRow(name, p.email,
        leading = { Face(p.name ?: p.email ?: "?", 36) },
        trailing = {
            Box {
                // Any role besides "owner" and "viewer", including null, is shown as "Can edit".
                val role = when (p.role) {
                    "owner" -> "Owner"; "viewer" -> "Can view"; else -> "Can edit"
                }
                // Only an owner sees a menu button, and never on the row of a member who is
                // already owner; everyone else sees a plain label.
                if (working) Spinner(modifier = Modifier.padding(end = 8.dp))
                else if (owner && p.role != "owner") {
                    Button(role, onClick = { menu = true }, look = Look.Quiet, small = true)
                } else Text(role, style = K.t.small, color = K.c.text3)
                // Sits in the same Box as the trailing button, so the menu opens next to it.
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }, containerColor = K.c.surface) {
                    DropdownMenuItem(text = { Text("Owner") }, onClick = {
                        change { runCatching { zalritia.setRole(id, p.id, "owner"); zalritia.setRole(id, zalritia.me()?.id ?: "", "editor") }.getOrNull() }
                    })
                    DropdownMenuItem(text = { Text("Can edit") }, onClick = {
                        change { zalritia.setRole(id, p.id, "editor") }
                    })
                    DropdownMenuItem(text = { Text("Can view") }, onClick = {
                        change { zalritia.setRole(id, p.id, "viewer") }
                    })
                    DropdownMenuItem(text = SheetSlots.removeLabel, onClick = {
                        change { removeMember(zalritia, id, p) }
                    })
                }
            }
        }
    )
}

@Composable
fun CommentsSheet(comments: List<Comment>, screens: List<Screen>, onOpen: (Comment) -> Unit, onAdd: () -> Unit, onClose: () -> Unit) {
    var showResolved by remember { mutableStateOf(false) }
    // Top-level comments whose resolved flag matches the selected tab, reversed so the last item
    // in comments comes first.
    val roots = comments.filter { it.parent == null && it.resolved == showResolved }.reversed()
    // Counted over all top-level comments regardless of tab.
    val resolvedCount = comments.count { it.parent == null && it.resolved }
    Sheet(onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Text("Comments", style = K.t.heading)
            // The toggle also stays visible while the Resolved tab is selected, so the user can
            // switch back even when that tab is empty.
            if (resolvedCount > 0 || showResolved) {
                Segmented(listOf("Open", "Resolved"), if (showResolved) 1 else 0,
                    { showResolved = it == 1 }, Modifier.fillMaxWidth())
            }
            if (roots.isEmpty()) Note(Crew.Hue, if (showResolved) "Nothing resolved yet." else "No comments yet. Add one and pin it on the design.")
            LazyColumn(Modifier.heightIn(max = 520.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                items(roots, key = { it.id }) { c ->
                    val screen = screens.indexOfFirst { it.key == c.screen }.let { if (it >= 0) screens[it].name else null }
                    val count = comments.count { it.parent == c.id }
                    ListRow(c.text,
                        (screen ?: c.name) + if (count > 0) " · $count repl" + if (count == 1) "y" else "ies" else "",
                        icon = if (c.resolved) "circle-check" else null,
                        onClick = { onOpen(c) })
                }
            }
            Button("Add a comment", onClick = onAdd, modifier = Modifier.fillMaxWidth(), icon = "message-square")
        }
    }
}

@Composable
fun ThreadSheet(root: Comment, on: String?, replies: List<Comment>, canResolve: Boolean, onReply: (String) -> Unit, onResolve: (Boolean) -> Unit, onClose: () -> Unit) {
    var text by remember { mutableStateOf("") }
    // Blank input is ignored. Otherwise the text is trimmed, passed to onReply, and the field is
    // cleared.
    fun send() { if (text.isNotBlank()) { onReply(text.trim()); text = "" } }
    Sheet(onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Column {
                Text("Comment", style = K.t.heading)
                on?.let { Text("On $it", style = K.t.small, color = K.c.text3) }
            }
            LazyColumn(Modifier.heightIn(max = 420.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Root first, then replies in the given order. Ids must be unique across both
                // because they are the lazy keys.
                items(listOf(root) + replies, key = { it.id }) { m -> Said(m) }
            }
            Field(text, { text = it }, "Reply", Modifier.fillMaxWidth(),
                imeAction = ImeAction.Send, onDone = ::send,
                trailing = {
                    if (text.isNotBlank()) {
                        IconButton("send", "Send reply", ::send, size = 34.dp)
                    }
                })
            if (canResolve) {
                Button(if (root.resolved) "Reopen comment" else "Resolve comment",
                    onClick = { onResolve(!root.resolved) }, modifier = Modifier.fillMaxWidth(),
                    look = Look.Secondary, icon = if (root.resolved) "rotate-ccw" else "circle-check")
            }
        }
    }
}

@Composable
internal fun Said(c: Comment) {
    Row(verticalAlignment = Alignment.Top) {
        Face(c.name)
        Spacer(Modifier.width(10.dp))
        Column {
            Row(verticalAlignment = Alignment.Top) {
                Text(c.name, style = K.t.smallStrong)
                // Name followed by a dot separator and the text ago returns for c.at.
                Text(" · " + ago(c.at), style = K.t.small, color = K.c.text4)
            }
            Text(c.text, style = K.t.body)
        }
    }
}

@Composable
fun NewComment(on: String?, ready: Boolean, onPost: (String) -> Unit, onClose: () -> Unit) {
    var text by remember { mutableStateOf("") }
    Sheet(onClose) {
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text("New comment", style = K.t.heading)
            on?.let { Text("On $it", style = K.t.small, color = K.c.text3) }
            Field(text, { text = it }, "Say what you see", Modifier.fillMaxWidth(),
                lines = 3, imeAction = ImeAction.Default)
            // Posts the trimmed text. The button is enabled only for non-blank text and shows
            // loading while ready is false.
            Button("Post comment", onClick = { onPost(text.trim()) }, modifier = Modifier.fillMaxWidth(),
                enabled = text.isNotBlank(), loading = !ready)
        }
    }
}

/** A reply from the thread's field: blank is ignored, else trimmed, handed on and cleared. */
internal fun threadSend(onReply: (String) -> Unit, text: MutableState<String>) {
    if (text.value.isNotBlank()) { onReply(text.value.trim()); text.value = "" }
}

/** Members (empty on failure) and, for an owner, the pending invites. */
internal suspend fun loadShareSheet(
    owner: Boolean,
    zalritia: Zalritia,
    id: String,
    people: MutableState<List<Person>>,
    waiting: MutableState<List<Pair<String, String>>>,
) {
    people.value = runCatching { zalritia.members(id) }.getOrDefault(emptyList())
    if (owner) waiting.value = zalritia.invites(id)
}
