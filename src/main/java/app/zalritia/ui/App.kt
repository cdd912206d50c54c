/*
 * Picks the app's root screen: a sign-in form until the user is signed in, then a back stack of
 * routes where only the last entry is shown. The signed-in state and the saved cookie choice are
 * read from zalritia.api once into local state, then kept in step by effects and callbacks.
 * Navigation pushes onto the stack and back pops it, but Home always stays at the bottom. A splash
 * covers everything at start, and only after it fades does the cookie prompt appear if no choice
 * is stored.
 */
package app.zalritia.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredSize
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import app.zalritia.R
import app.zalritia.data.Zalritia
import kotlinx.coroutines.launch
import kotlin.coroutines.cancellation.CancellationException

/**
 * Fixed colours used only by the sign-in screen; they do not come from the K.c palette.
 */
private val Paper = Color(0xFFF8F7F4)
private val Ink = Color(0xFF121212)

@Composable
fun App(zalritia: Zalritia, opened: Pair<String, String?>?, onOpenedConsumed: () -> Unit) {
    // Seeded once at first composition; after that it changes only through the cookie effect below
    // or the sign-in and sign-out callbacks.
    var signedIn by remember { mutableStateOf(zalritia.api.signedIn) }
    // One back stack for the whole app; back pops it.
    var stack by remember { mutableStateOf(listOf<Route>(Route.Home)) }
    // Refresh the session once when the app starts.
    LaunchedEffect(Unit) { zalritia.api.refreshSession() }
    // Keyed on the cookie value, so each time a recomposition sees a different cookie the effect
    // restarts and copies signedIn again.
    LaunchedEffect(zalritia.api.cookie) { signedIn = zalritia.api.signedIn }
    // Show the opened project on top of home.
    LaunchedEffect(opened) {
        // Only opened.first, the id, is passed on; the second value of the pair is not read here.
        if (opened != null) {
            // Replaces the whole stack rather than pushing, so back from the opened project always
            // lands on Home, e.g. [Home, Project a, Present b] becomes [Home, Project x].
            stack = listOf(Route.Home, Route.Project(opened.first))
            // Lets the caller clear opened; when it turns null the effect restarts and does
            // nothing.
            onOpenedConsumed()
        }
    }
    // Pushes without checking for duplicates, so opening the same route twice stacks it twice.
    val navigate: (Route) -> Unit = { stack = stack + it }
    // The size check keeps Home at the bottom; with one entry BackHandler is disabled, so back
    // falls through to the system's default handling.
    val onBack: () -> Unit = { if (stack.size > 1) stack = stack.dropLast(1) }
    BackHandler(enabled = stack.size > 1, onBack = onBack)
    // Starts true each time App enters composition, so the splash plays on every fresh start.
    var showSplash by remember { mutableStateOf(true) }
    // Null means no choice is stored yet, and that is what shows the cookie nudge.
    var consent by remember { mutableStateOf(zalritia.api.consent) }

    // Later children draw on top, so the splash covers whichever screen is shown and the nudge
    // sits above both.
    Box(Modifier.fillMaxSize().background(K.c.ground)) {
        if (!signedIn) {
            SignIn(zalritia, done = { signedIn = true })
        } else {
            // Keyed on the top route: the new screen fades in over 200 ms while the old one fades
            // out over 140 ms.
            AnimatedContent(
                targetState = stack.last(),
                transitionSpec = { fadeIn(tween(200)) togetherWith fadeOut(tween(140)) },
                label = "route",
            ) { route ->
                when (route) {
                    // Managing cookies clears both the stored and the local consent so the nudge
                    // comes back; signing out resets the stack so the next sign-in starts at Home.
                    Route.Home -> Home(
                        zalritia = zalritia,
                        onOpen = navigate,
                        onManageCookies = { zalritia.api.consent = null; consent = null },
                        onSignedOut = { signedIn = false; stack = listOf(Route.Home) },
                    )
                    is Route.Project -> ProjectScreen(zalritia, route.id, route.name, navigate, onBack)
                    is Route.Present -> Present(zalritia, route.id, route.at, onBack)
                }
            }
        }
        // Shown at once with no enter animation; it fades out over 280 ms after Splash reports it
        // has finished.
        AnimatedVisibility(showSplash, enter = EnterTransition.None, exit = fadeOut(tween(280))) {
            Splash(onDone = { showSplash = false })
        }
        // The nudge waits until the splash is gone.
        if (consent == null && !showSplash) {
            // Stores the choice through the api first, then updates local state, which hides the
            // nudge.
            CookieNudge(Modifier.align(Alignment.BottomCenter)) { zalritia.api.consent = it; consent = it }
        }
    }
}

/**
 * Card with an explanation, a policy link and two buttons that pass the string "declined" or
 * "accepted" to choose; choosing is the only way it leaves the screen.
 */
@Composable
private fun CookieNudge(modifier: Modifier, choose: (String) -> Unit) {
    val uriHandler = LocalUriHandler.current
    // The first padding gives a 12 dp margin outside the rounded clip, the border follows the same
    // 12 dp corners, and the last padding insets the content by 16 dp.
    Column(
        modifier
            .safeDrawingPadding()
            .fillMaxWidth()
            .padding(12.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(K.c.surface)
            .border(1.dp, K.c.line1, RoundedCornerShape(12.dp))
            .padding(16.dp),
    ) {
        Text(
            "We keep you signed in on this phone. If you accept, we'll also remember which workspace you had open.",
            K.t.small, K.c.text2,
        )
        // clickable comes before padding, so the tap area includes the 8 dp above and below the
        // text.
        Box(Modifier.clickable { uriHandler.openUri("https://app.example/cookies") }.padding(vertical = 8.dp)) {
            Text("Cookie policy", K.t.small.copy(textDecoration = TextDecoration.Underline), K.c.text2)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Both buttons take weight 1, so they split the row's width equally.
            Button("Decline", { choose("declined") }, Modifier.weight(1f))
            Button("Accept", { choose("accepted") }, Modifier.weight(1f))
        }
    }
}

@Composable
private fun SignIn(zalritia: Zalritia, done: () -> Unit) {
    // Always light, whatever the system setting.
    ZalritiaTheme(dark = false) {
        val scope = rememberCoroutineScope()
        var email by remember { mutableStateOf("") }
        var password by remember { mutableStateOf("") }
        var display by remember { mutableStateOf("") }
        var mode by remember { mutableStateOf(SignInMode.Password) }
        var busy by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }
        // Set once a sign-in link was sent; the link comes back through MainActivity.
        var mailed by remember { mutableStateOf(false) }
        // Clears any old error and sets busy before launching; performSignIn reports failures
        // through the lambda, and busy is cleared once it returns.
        val go: () -> Unit = {
            busy = true; error = null
            scope.launch { performSignIn(zalritia, mode, email, password, display, done) { error = it }; busy = false }
        }
        // Shown inside the password field.
        val submitButton: @Composable () -> Unit = {
            Button(
                if (mode == SignInMode.New) "Make my account" else "Sign in",
                go,
                enabled = email.contains('@') &&
                    (if (mode == SignInMode.New) password.length >= 10 else password.isNotEmpty()),
                compact = true,
                busy = busy,
            )
        }
        // maxWidth here drives every size and offset of the wordmark and crew, so the artwork
        // scales with the screen width.
        BoxWithConstraints(Modifier.fillMaxSize().background(Paper)) {
            val uriHandler = LocalUriHandler.current
            // The wordmark is 27.5% of the width converted to sp, e.g. a 400 dp wide screen gives
            // about 110 dp, with line height at 80% of that.
            val wordSize = with(LocalDensity.current) { (maxWidth * 0.275f).toSp() }
            // The wordmark fills the bottom of the screen, scaled to its width.
            Text(
                "zalritia",
                K.t.display.copy(fontSize = wordSize, letterSpacing = (-0.02).em, lineHeight = wordSize * 0.80f),
                Ink,
                maxLines = 1,
                modifier = Modifier.align(Alignment.BottomCenter).offset(y = -(maxWidth * 0.03f)),
            )
            // The crew stands along the bottom edge.
            listOf(
                Crew.Juno to (0.03f to -0.08f),
                Crew.Atlas to (0.15f to -0.26f),
                Crew.Hue to (0.33f to -0.19f),
                Crew.Byte to (0.47f to -0.19f),
                Crew.Skye to (0.63f to -0.19f),
                Crew.Vera to (0.79f to -0.05f),
            ).forEach { (who, pos) ->
                CrewFace(who, maxWidth * 0.20f, Modifier.align(Alignment.BottomStart).offset((maxWidth * pos.first), (maxWidth * pos.second)))
            }
            // imePadding lifts the form above the keyboard; the wordmark and crew stay behind it,
            // pinned to the bottom.
            Column(
                Modifier.fillMaxWidth().safeDrawingPadding().imePadding().padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Aligned to the start of the column, while the rest of the form stays centred.
                Row(Modifier.align(Alignment.Start).padding(top = 16.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The drawable is drawn larger than its 28dp slot, centred on it.
                    Box(Modifier.size(28.dp), contentAlignment = Alignment.Center) {
                        // requiredSize ignores the 28 dp slot, so the 84 dp image overflows it by
                        // 28 dp on each side while the row still reserves only 28 dp.
                        Image(
                            painter = painterResource(id = R.drawable.splash_clap),
                            contentDescription = null,
                            modifier = Modifier.requiredSize(84.dp),
                            colorFilter = ColorFilter.tint(Ink)
                        )
                    }
                    Spacer(Modifier.width(9.dp))
                    Text("zalritia", K.t.title, Ink)
                }
                Spacer(Modifier.height(36.dp))
                // The button below is enabled only if the email contains '@' and the password is
                // 10 or more characters in New mode or non-empty otherwise; e.g. "a@b" with a
                // 9-character password can sign in but cannot make an account.
                Text(if (mode == SignInMode.New) "Make your account" else "Welcome back.", K.t.display.copy(fontSize = 44.sp, lineHeight = 48.sp, textAlign = TextAlign.Center), Ink)
                Spacer(Modifier.height(20.dp))
                if (mode == SignInMode.New) {
                    // The name field appears only in New mode; leaving New mode keeps its typed
                    // value in state.
                    Field(display, { display = it }, "Your name", modifier = Modifier.fillMaxWidth(), autoFocus = true, imeAction = ImeAction.Next)
                    Spacer(Modifier.height(10.dp))
                }
                Field(email, { email = it }, "you@example.com", modifier = Modifier.fillMaxWidth(), keyboard = KeyboardType.Email, imeAction = ImeAction.Next, autoFocus = true)
                Spacer(Modifier.height(10.dp))
                // The submit button sits inside this field as its trailing content rather than
                // below the form.
                Field(password, { password = it }, if (mode == SignInMode.New) "Password, 10+ characters" else "Password", modifier = Modifier.fillMaxWidth(), secure = true, keyboard = KeyboardType.Password, imeAction = ImeAction.Go, trailing = submitButton)
                Spacer(Modifier.height(8.dp))
                // Each link shows only when the form is not already in that mode.
                Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
                    val link = K.t.body.copy(textDecoration = TextDecoration.Underline)
                    if (mode != SignInMode.Password) Box(Modifier.clickable { mode = SignInMode.Password }.padding(vertical = 8.dp)) { Text("Sign in instead", link, Ink) }
                    if (mode != SignInMode.New) Box(Modifier.clickable { mode = SignInMode.New }.padding(vertical = 8.dp)) { Text("Make an account", link, Ink) }
                    if (email.contains('@')) Box(Modifier.clickable {
                        busy = true; error = null
                        scope.launch { runCatching { zalritia.api.sendMagicLink(email.trim()) }.onSuccess { mailed = true }.onFailure { if (it is CancellationException) throw it; error = it.message }; busy = false }
                    }.padding(vertical = 8.dp)) { Text("Email me a link", link, Ink) }
                }
                val legal = K.t.small.copy(textDecoration = TextDecoration.Underline)
                Text("By continuing, you agree to our", K.t.small, Ink)
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                    Box(Modifier.clickable { uriHandler.openUri("https://app.example/terms") }) { Text("Terms", legal, Ink) }
                    Text("and", K.t.small, Ink)
                    Box(Modifier.clickable { uriHandler.openUri("https://app.example/privacy") }) { Text("Privacy Policy", legal, Ink) }
                }
                // The error note is shown last, under the legal text, and goes away when go clears
                // error.
                error?.let { Spacer(Modifier.height(12.dp)); Note(Crew.Juno, it) }
                if (mailed) { Spacer(Modifier.height(12.dp)); Note(Crew.Skye, "Check your mail: the link in it signs you in.") }
            }
        }
    }
}
