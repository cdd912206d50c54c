/*
 * Hosts a web design board inside Compose and links it to native state on two screens: an
 * interactive board with a mode banner and a frame strip, and a full-screen prototype player. Both
 * screens embed the same WebView through DesignWeb, which attaches a Bridge so the page can report
 * screens, frame changes and taps back into remembered Compose state. Native code talks to the
 * page through evaluateJavascript, using pick for frame jumps and a direct call for comment
 * placement. Each screen starts a LOAD_LIMIT timer that turns into a failure screen unless the
 * page reports its screens first, and a retry restarts that timer and reloads the page.
 */
package app.zalritia.ui

import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import app.zalritia.data.Json
import app.zalritia.data.Zalritia
import app.zalritia.data.Screen
import kotlinx.coroutines.delay

/**
 * Milliseconds, as delay takes them, so a page gets 20 seconds to report before the failure screen
 * appears.
 */
private const val LOAD_LIMIT = 20_000L

@Composable
private fun DesignWeb(zalritia: Zalritia, url: String, bridge: Bridge, modifier: Modifier, onView: (WebView) -> Unit) {
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            zalritia.api.cookie?.let { CookieManager.getInstance().setCookie(zalritia.api.web, it) }
            WebView(ctx).apply {
                layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
                settings.javaScriptEnabled = true
                settings.domStorageEnabled = true
                // Pinch zoom is on, with the on-screen zoom buttons hidden.
                settings.setSupportZoom(true)
                settings.builtInZoomControls = true
                settings.displayZoomControls = false
                // Transparent, so the Compose background shows through.
                setBackgroundColor(android.graphics.Color.TRANSPARENT)
                webViewClient = WebViewClient()
                // The page reaches bridge under the name ZalritiaPhone; its callbacks are how the
                // page reports screens, frame moves, mirroring and taps.
                addJavascriptInterface(bridge, "ZalritiaPhone")
                loadUrl(url)
                onView(this)
            }
        },
        update = { wv ->
            if (wv.tag != url && wv.url != url) {
                wv.tag = url
                wv.loadUrl(url)
            }
        },
        onRelease = { it.destroy() },
    )
}

/** Failure message with a retry button. */
@Composable
private fun LoadFailed(title: String, retry: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        EmptyState(Crew.Skye, title, "Check your connection, then try again.")
        Button("Try again", onClick = retry, icon = "refresh-cw", look = Look.Secondary)
    }
}

/**
 * Shows the design board in a WebView, with a banner for the current mode and a strip of frames.
 */
@Composable
fun DesignView(
    zalritia: Zalritia,
    id: String,
    mode: Mode,
    onMode: (Mode) -> Unit,
    goTo: String?,
    onPlace: (Spot) -> Unit,
    onThread: (String) -> Unit,
    onScreens: (List<Screen>) -> Unit,
    onAt: (String?) -> Unit,
) {
    // null means the board has not reported yet, and the overlays treat that differently from an
    // empty list.
    val screens = remember { mutableStateOf<List<Screen>?>(null) }
    // Seeded from goTo only on first composition; later goTo changes arrive through the
    // LaunchedEffect keyed on goTo.
    val at = remember { mutableStateOf(goTo) }
    val mirror = remember { mutableStateOf(Mirror(emptyList(), null, null)) }
    val webState = remember { mutableStateOf<WebView?>(null) }

    // Stays true until the board reports its screens.
    val loading = remember { mutableStateOf(true) }
    val failed = remember { mutableStateOf(false) }
    val retries = remember { mutableIntStateOf(0) }
    // bridge is remembered once, so its lambdas read the callbacks through these updated states to
    // reach the latest ones the caller passed.
    val onPlace by rememberUpdatedState(onPlace)
    val onThread by rememberUpdatedState(onThread)
    val reportScreens by rememberUpdatedState(onScreens)
    val reportAt by rememberUpdatedState(onAt)
    val bridge = remember {
        // loading turns false only here, right after screens is set, which is why the empty-list
        // overlay below can read screens.value with !!.
        Bridge(
            onScreens = {
                screens.value = it
                loading.value = false
                reportScreens(it)
                // If no frame was asked for, take the first one the board reports.
                if (at.value == null) at.value = it.firstOrNull()?.key
                reportAt(at.value)
            },
            // the board moved to another frame
            onAt = { at.value = it; reportAt(it) },
            onMirror = { mirror.value = it },
            onPlace = { onPlace(it) },
            onThread = { onThread(it) },
        )
    }
    // Keyed on entering or leaving Mirror, the same switch that changes url, so the reload that
    // follows shows the loader again; moving between View and Placing keeps the key and leaves
    // loading alone.
    LaunchedEffect(mode == Mode.Mirror) { loading.value = true }
    // Show the failure screen if the board hasn't reported its screens within LOAD_LIMIT.
    LaunchedEffect(loading.value, retries.intValue) {
        failed.value = false
        if (loading.value) { delay(LOAD_LIMIT); failed.value = true }
    }
    // Rebuilt only when entering or leaving Mirror, so View and Placing share one page; at is read
    // at that moment, so a reloaded board opens on the current frame, with board=1 plus at=<key>
    // when a frame is known.
    val url = remember(mode == Mode.Mirror) {
        val q = mapOf("board" to "1") + (at.value?.let { mapOf("at" to it) } ?: emptyMap())
        zalritia.api.webUrl("/m/$id/${if (mode == Mode.Mirror) "mirror" else "view"}", q)
    }
    // Jump to the requested frame whenever goTo changes.
    LaunchedEffect(goTo) { goTo?.let { key -> pick(at, reportAt, webState, key) } }
    // Tell the board whether taps should place a comment, again once it has loaded.
    LaunchedEffect(mode, webState.value, url, loading.value) {
        // short delay before calling into the page
        delay(300)
        webState.value?.evaluateJavascript(
            "window.zalritiaComment && window.zalritiaComment(${mode == Mode.Placing})", null)
    }

    val list = screens.value
    // -1 when no screens have arrived or when at names a key missing from the list; the strip
    // scroll below skips that case.
    val current = list?.indexOfFirst { it.key == at.value } ?: -1

    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.Start) {
        // Shown in every mode except View, so both Placing and Mirror get the banner.
        AnimatedVisibility(mode != Mode.View, enter = fadeIn(), exit = fadeOut()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp)
                    .clip(RoundedCornerShape(12.dp)).background(K.c.glassWell).padding(start = 12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Status dot: accent while placing, success while a mirror source is set in by,
                // otherwise muted.
                Box(Modifier.size(8.dp).clip(CircleShape).background(when {
                    mode == Mode.Placing -> K.c.accent
                    mirror.value.by != null -> K.c.success
                    else -> K.c.text4
                }))
                Spacer(Modifier.width(10.dp))
                // Placing takes priority; otherwise the text depends on whether by is set and then
                // on whether who lists anyone.
                Text(
                    when {
                        mode == Mode.Placing -> "Tap the design where your comment goes"
                        mirror.value.by != null -> "Mirroring ${mirror.value.by} in Visual"
                        mirror.value.who.isNotEmpty() -> "Pick a frame in Visual on a computer"
                        else -> "Open Visual on a computer and pick a frame"
                    },
                    K.t.small, K.c.text2, Modifier.weight(1f).padding(vertical = 10.dp),
                    2,
                )
                val placing = mode == Mode.Placing
                // Both labels return to View; leaving Mirror also changes url and reloads the page
                // as a plain board.
                Button(
                    if (placing) "Cancel" else "Stop mirroring",
                    onClick = { onMode(Mode.View) },
                    look = Look.Quiet,
                    compact = true,
                )
            }
        }
        // The board fills the rest of the column.
        Box(
            Modifier.weight(1f).fillMaxWidth(),
            contentAlignment = Alignment.TopStart,
        ) {
            // The WebView stays composed under every overlay, so it keeps loading while the loader
            // or failure screen covers it.
            DesignWeb(zalritia, url, bridge, Modifier.fillMaxSize(), onView = { webState.value = it })
            // Checked in the order failed, loading, empty, so the failure screen replaces the
            // loader once the timeout fires.
            if (failed.value) Box(
                Modifier.fillMaxSize().background(K.c.ground),
                contentAlignment = Alignment.Center,
            ) { LoadFailed("Couldn't open the design") { retries.intValue++; webState.value?.reload() } }
            else if (loading.value) Box(
                Modifier.fillMaxSize().background(K.c.ground),
                contentAlignment = Alignment.Center,
            ) {
                CrewLoader(Crew.Hue, if (mode == Mode.Mirror) "Connecting to your computer" else "Loading the design")
            }
            else if (screens.value!!.isEmpty()) Box(
                Modifier.fillMaxSize().background(K.c.ground),
                contentAlignment = Alignment.Center,
            ) { EmptyState(Crew.Hue, "Nothing designed yet", "Frames from Visual show up here as they're made.") }
        }

        // Keep the current frame in view, one frame in from the start.
        val strip = rememberLazyListState()
        // Scrolls to the frame before the current one so that neighbour stays visible on the left.
        // Example: current 5 scrolls to item 4; current 0 stays at 0.
        LaunchedEffect(current) { if (current >= 0) strip.animateScrollToItem((current - 1).coerceAtLeast(0)) }
        if (list != null && list.isNotEmpty()) {
            LazyRow(
                state = strip,
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Items are keyed by screen.key, so keys must be unique within the list; LazyRow
                // rejects duplicate keys.
                itemsIndexed(list, key = { _, s -> s.key }) { _, screen ->
                    val selected = screen.key == at.value
                    val shape = RoundedCornerShape(10.dp)
                    // 112 dp wide at 9:19.5 gives a thumbnail about 242.7 dp tall.
                    Box(
                        Modifier.width(112.dp).aspectRatio(9f / 19.5f).clip(shape).background(K.c.ground)
                            .clickable { pick(at, reportAt, webState, screen.key) },
                    ) {
                        Render(screen.thumb, Modifier.fillMaxSize(), contentType = 1)
                        // A 10% white wash marks the frame that matches at.
                        if (selected) Box(Modifier.fillMaxSize().background(Color.White.copy(alpha = 0.10f)))
                    }
                }
            }
        }
    }
}

/** Full-screen prototype player for a design, starting at [from] when given. */
@Composable
fun Present(zalritia: Zalritia, id: String, from: String?, close: () -> Unit) {
    // Whether the close button is shown.
    val chrome = remember { mutableStateOf(true) }
    val empty = remember { mutableStateOf(false) }
    val ready = remember { mutableStateOf(false) }
    val failed = remember { mutableStateOf(false) }
    val webRef = remember { mutableStateOf<WebView?>(null) }
    // bumped on retry to restart the load timeout
    val retries = remember { mutableIntStateOf(0) }
    val bridge = remember {
        // Only the screens callback matters here: it tells whether the board loaded and has frames.
        Bridge({ screens -> empty.value = screens.isEmpty(); ready.value = true }, { }, { }, { }, { })
    }
    // Not ready within LOAD_LIMIT means the board never came up; show the failure screen.
    LaunchedEffect(ready.value, retries.intValue) {
        // Example: with ready false, failed turns true after 20 s; a retry bumps retries, clears
        // failed and starts a new 20 s wait, and ready turning true clears failed with no further
        // wait.
        failed.value = false
        if (!ready.value) { delay(LOAD_LIMIT); failed.value = true }
    }
    // Hide the close button after 2.5 s once the deck is showing.
    LaunchedEffect(chrome.value, empty.value, ready.value) {
        // Tapping the top strip sets chrome again and re-runs this effect, so the close button
        // hides 2.5 s after each tap; it never hides while the deck is empty or still loading.
        if (chrome.value && !empty.value && ready.value) { delay(2500); chrome.value = false }
    }
    // Remembered without a key, so from is read only on first composition; the player always opens
    // the view page.
    val url = remember {
        val q = from?.let { mapOf("at" to it) } ?: emptyMap()
        zalritia.api.webUrl("/m/$id/view", q)
    }
    Box(Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.TopStart) {
        // statusBarsPadding keeps the page below the status bar, while the white Box behind it
        // fills that area.
        DesignWeb(zalritia, url, bridge, Modifier.fillMaxSize().statusBarsPadding(), onView = { webRef.value = it })
        // Covers the page until the board reports it is ready.
        if (!ready.value) Box(
            Modifier.fillMaxSize().background(K.c.ground),
            contentAlignment = Alignment.Center
        ) {
            // The failure screen appears inside the not-ready cover, because failed only becomes
            // true while ready is false.
            if (failed.value) LoadFailed("Couldn't start the prototype") { retries.intValue++; webRef.value?.reload() }
            else CrewLoader(Crew.Hue, "Getting the prototype ready")
        }
        // The board loaded but has no frames.
        if (empty.value) Box(
            Modifier.fillMaxSize().background(K.c.ground),
            contentAlignment = Alignment.Center
        ) { EmptyState(Crew.Hue, "Nothing to present yet", "Once Visual has frames, they play here, links and all.") }
        // Tapping the top strip brings the close button back while it is hidden.
        Box(
            Modifier.fillMaxWidth().height(56.dp).statusBarsPadding()
                .clickable(enabled = !chrome.value) { chrome.value = true },
        )
        // Declared after the tap strip, so the button draws above it; it stays visible while
        // chrome is on, while the deck is empty, or until ready, so the player can always be
        // closed during loading, failure or an empty deck.
        AnimatedVisibility(
            visible = chrome.value || empty.value || !ready.value, modifier = Modifier.statusBarsPadding().padding(12.dp),
            enter = fadeIn(), exit = fadeOut(),
        ) {
            IconButton("x", "Close", onClick = close, glass = true)
        }
    }
}

/**
 * Sets the local frame, reports it, then tells the page to move with zalritiaGo, with the key passed
 * through Json.of before it goes into the script; with no WebView yet, only the state and the
 * report change.
 */
private fun pick(at: MutableState<String?>, onAt: (String) -> Unit, webState: MutableState<WebView?>, key: String) {
    at.value = key; onAt(key); webState.value?.evaluateJavascript("window.zalritiaGo && window.zalritiaGo(${Json.of(key)})", null)
}

/** [pick] for the frame strip's chips, with the report read from state at click time. */
internal fun designViewPick(at: MutableState<String>, where: State<(String) -> Unit>, web: MutableState<WebView?>, key: String) {
    at.value = key; where.value(key); web.value?.evaluateJavascript("window.zalritiaGo && window.zalritiaGo(${Json.of(key)})", null)
}
