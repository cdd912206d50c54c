/*
 * Shows one shared project opened by id. The room is opened once per id, announced with presence
 * and released when the screen leaves. Its flows for version, link, catch-up, gone and role drive
 * the header, body and bottom bar. Local state records which sheet, thread or new-comment spot is
 * open. DesignView reports screens, the current screen and pin taps back into that state, and
 * posting or resolving goes through comment and resolve on the same room.
 */
package app.zalritia.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import app.zalritia.data.Zalritia
import app.zalritia.data.Link
import app.zalritia.data.Screen
import app.zalritia.data.comment
import app.zalritia.data.comments
import app.zalritia.data.name
import app.zalritia.data.resolve

/** One open project: the header, the design view, the bottom bar and the share, comments, new-comment and thread sheets. */
@Composable
fun ProjectScreen(zalritia: Zalritia, id: String, known: String?, go: (Route) -> Unit, back: () -> Unit) {
  // Keyed on id, so a new id opens a new room; the DisposableEffect below releases the old id when
  // it leaves.
  val room = remember(id) { zalritia.open(id) }
  DisposableEffect(id) {
    // Runs once per id; onDispose releases that id when the id changes or the screen leaves
    // composition.
    room.presence("phone")
    onDispose { zalritia.release(id) }
  }
  val version by room.version.collectAsState()
  val link by room.link.collectAsState()
  val caughtUp by room.caughtUp.collectAsState()
  val gone by room.gone.collectAsState()
  val role by room.role.collectAsState()
  var me by remember { mutableStateOf<Zalritia.Me?>(null) }
  // Until meOnce returns, me stays null: NewComment gets canPost false, and onPost and onReply
  // only close without posting.
  LaunchedEffect(Unit) { me = zalritia.meOnce() }

  // Both are recomputed only when version changes, so every room update must bump version for the
  // name and comment list to refresh.
  val projectName = remember(version) { room.name() }
  val list = remember(version) { room.comments() }

  // Only "share" and "comments" open a sheet below; null or any other value shows none.
  var sheet by remember { mutableStateOf<String?>(null) }
  var threadId by remember { mutableStateOf<String?>(null) }
  var selectedSpot by remember { mutableStateOf<Spot?>(null) }
  // DesignView receives this; it is set when a comment opened from the list carries a screen.
  var screenKey by remember { mutableStateOf<String?>(null) }
  var screens by remember { mutableStateOf<List<Screen>?>(null) }
  var mode by remember { mutableStateOf(Mode.View) }
  var currentScreen by remember { mutableStateOf<String?>(null) }

  Column(modifier = Modifier.fillMaxSize().statusBarsPadding()) {
    Row(
      modifier = Modifier.fillMaxWidth().padding(start = 8.dp, end = 16.dp, top = 4.dp, bottom = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
    ) {
      IconButton("arrow-left", "Back", back)
      Column(modifier = Modifier.weight(1f).padding(horizontal = 4.dp)) {
        // Before catch-up, the title shows the known name passed in, or an empty string when that
        // is null.
        Text(if (caughtUp) { projectName } else known ?: "", style = K.t.bodyStrong, maxLines = 1)
        val status =
          when {
            link == Link.Offline -> "Offline, trying again"
            role == "viewer" -> "You can view and comment"
            else -> null
          }
        if (status != null) Text(status, style = K.t.label, color = K.c.text3, maxLines = 1)
      }
      Button(label = "Share", onClick = { sheet = "share" }, icon = "users", look = Look.Secondary, compact = true)
    }

    Box(modifier = Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
      // gone is checked before caughtUp, so a project that can't be opened shows its reason even
      // while loading.
      when {
        gone != null -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          EmptyState(Crew.Skye, "Can't open this project", gone!!)
        }
        !caughtUp -> Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
          CrewLoader(Crew.Hue, if (link == Link.Offline) "Waiting for a connection" else "Opening the project")
        }
        else ->
          DesignView(
            zalritia = zalritia,
            id = id,
            mode = mode,
            onMode = { mode = it },
            goTo = screenKey,
            onPlace = { selectedSpot = it },
            onThread = { threadId = it },
            onScreens = { screens = it },
            onAt = { currentScreen = it },
          )
      }
    }

    val barScreens = screens
    // The bar stays hidden until DesignView reports at least one screen through onScreens.
    if (barScreens != null && barScreens.isNotEmpty()) {
      Row(
        modifier =
          Modifier.fillMaxWidth()
            .navigationBarsPadding()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
      ) {
        // Mode goes back to View, which ends Mirror or Placing, before the list opens.
        BarAction("message-square", "Comments", { mode = Mode.View; sheet = "comments" }, Modifier.weight(1f))
        BarAction("cast", "Mirror", { mode = if (mode == Mode.Mirror) Mode.View else Mode.Mirror }, Modifier.weight(1f), active = mode == Mode.Mirror)
        // currentScreen may still be null if DesignView has not reported a screen.
        BarAction("play", "Present", { go(Route.Present(id, currentScreen)) }, Modifier.weight(1f))
      }
    }
  }

  // Only the "owner" role may manage sharing in the share sheet.
  when (sheet) {
    "share" -> ShareSheet(zalritia, id, owner = role == "owner") { sheet = null }
    "comments" ->
      CommentsSheet(
        list,
        screens ?: emptyList(),
        onOpen = {
          sheet = null
          if (it.screen != null) screenKey = it.screen
          threadId = it.id
        },
        onAdd = { sheet = null; mode = Mode.Placing },
      ) { sheet = null }
  }

  // Copied to a local val so the null check below gives a smart cast on a delegated var.
  val spot = selectedSpot
  if (spot != null) {
    val screenName = (screens ?: emptyList()).firstOrNull { it.key == spot.screen }?.name
    NewComment(
      screenName,
      ready = me != null,
      onPost = { text ->
        me?.let {
          // parent null posts a root comment at the tapped spot; the author name falls back from
          // name to email to "Someone".
          room.comment(
            by = it.id,
            name = it.name ?: it.email ?: "Someone",
            text = text,
            screen = spot.screen,
            x = spot.x,
            y = spot.y,
            parent = null,
          )
        }
        selectedSpot = null
        mode = Mode.View
      },
      onClose = { selectedSpot = null },
    )
  }

  val openId = threadId
  if (openId != null) {
    val root = list.firstOrNull { it.id == openId }
    // If the id matches no comment in the current list, the thread closes itself; this write
    // triggers another composition with threadId null.
    if (root == null) {
      threadId = null
    } else {
      val rootScreenName = (screens ?: emptyList()).firstOrNull { it.key == root.screen }?.name
      // Replies are the comments whose parent is this root. Each reply copies the root's screen
      // and position.
      ThreadSheet(
        root = root,
        on = rootScreenName,
        replies = list.filter { it.parent == openId },
        canResolve = role != "viewer",
        onReply = { text ->
          me?.let {
            room.comment(
              by = it.id,
              name = it.name ?: it.email ?: "Someone",
              text = text,
              screen = root.screen,
              x = root.x,
              y = root.y,
              parent = openId,
            )
          }
        },
        onResolve = { resolved ->
          room.resolve(openId, resolved)
          if (resolved) threadId = null
        },
      ) { threadId = null }
    }
  }
}
