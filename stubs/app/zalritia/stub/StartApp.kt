/*
 * The README's start command: starts the stub server, then MainActivity under Robolectric (the
 * app's host here) pointed at it, prints the texts on screen and saves a screenshot; then signs in
 * through the app's own sign-in form as the seeded user and does the same for Home.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package app.zalritia.stub

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zalritia.MainActivity
import coil3.ImageLoader
import coil3.SingletonImageLoader
import kotlinx.coroutines.CoroutineDispatcher
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.lang.reflect.Field
import java.nio.ByteBuffer
import kotlin.coroutines.CoroutineContext

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun start() {
        ui.resumeOnMain()
        val stub = StubServer.shared()
        val images = letCoilLoad(ApplicationProvider.getApplicationContext())
        println("[start] stub server at ${stub.url}")
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            val show = { name: String -> show(scenario, name) }
            ui.waitFor("Welcome back.")
            ui.waitUntil(10_000) { ui.onAllNodes(hasContentDescription("Zalritia")).fetchSemanticsNodes().isEmpty() }
            show("sign-in")
            val (email, password) = System.getProperty("zalritia.user", "ada@example.com:analytical").split(':', limit = 2)
            ui.onAllNodes(hasSetTextAction())[0].performTextInput(email)
            ui.onAllNodes(hasSetTextAction())[1].performTextInput(password)
            ui.onNode(hasText("Sign in")).performClick()
            ui.waitFor("Projects")
            val user = stub.users.values.first { it.email == email }
            val names = stub.projects.values.filter { user.id in it.members }.map { it.name }
            ui.waitUntil(10_000) { texts().any { it in names || it == "Couldn't load your projects" } }
            // Coil fetches and decodes the tiles' thumbnails on its own threads.
            ui.until { images.memoryCache!!.keys.size >= texts().count { it in names } }
            show("home")
        }
    }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        ui.waitForIdle()
        println("[start] $name screen texts: " + texts().joinToString(" | "))
        val file = File("target/start-$name.png")
        file.outputStream().use { drawn(scenario).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("[start] screenshot: ${file.absolutePath}")
    }

    private fun texts(): List<String> {
        val out = ArrayList<String>()
        fun walk(n: SemanticsNode) {
            n.config.getOrNull(SemanticsProperties.Text)?.forEach { out += it.text }
            n.children.forEach(::walk)
        }
        walk(ui.onRoot(useUnmergedTree = true).fetchSemanticsNode())
        return out
    }
}

/**
 * Lets the app's Coil loader load under Robolectric and returns it. Robolectric's network has no
 * capabilities, which Coil reads as offline. Under native graphics, the first thread to hand a
 * buffer to the graphics code looks up its NIO classes, and the process aborts when that is one
 * of Coil's decoder threads, so the main thread does it first.
 */
fun letCoilLoad(context: Context): ImageLoader {
    val cm = context.getSystemService(ConnectivityManager::class.java)!!
    shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
        shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    })
    Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).copyPixelsToBuffer(ByteBuffer.allocate(4))
    return SingletonImageLoader.get(context)
}

/**
 * The activity's window drawn into a bitmap (under native graphics). Nothing draws the window by
 * itself here, so Coil's crossfade starts at the first draw and runs in real time: draw once, let
 * the app's 220 ms fade pass, then draw again.
 */
fun drawn(scenario: ActivityScenario<MainActivity>): Bitmap {
    lateinit var bitmap: Bitmap
    val draw = {
        scenario.onActivity { a ->
            val v = a.window.decorView
            bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bitmap))
        }
    }
    draw()
    Thread.sleep(300)
    draw()
    return bitmap
}

/**
 * Has the app's effects resume on the main looper, as the app's own dispatcher does. Compose's test
 * rule (ui-test 1.7) runs them on an unconfined dispatcher, so after a network call they went on,
 * and wrote state, on the network thread while the main thread composed, and such a write could be
 * lost. Its interceptor has no public setting for this, so the dispatcher it hands on to is set here.
 */
fun ComposeTestRule.resumeOnMain() {
    fun Any.field(name: String): Field {
        var c: Class<*> = javaClass
        while (c.declaredFields.none { it.name == name }) c = c.superclass
        return c.getDeclaredField(name).apply { isAccessible = true }
    }
    val environment = field("environment").get(this)
    val clock = environment.field("frameClock").get(environment)
    val interceptor = clock.field("frameDeferringInterceptor").get(clock)
    interceptor.field("parentDispatcher").set(interceptor, object : CoroutineDispatcher() {
        val main = Handler(Looper.getMainLooper())
        override fun dispatch(context: CoroutineContext, block: Runnable) { main.post(block) }
    })
}

/** Waits in real time (Robolectric's clock runs ahead of it) for work done off the main thread. */
fun ComposeTestRule.until(check: () -> Boolean) {
    repeat(100) { if (check()) return; Thread.sleep(100); waitForIdle() }
    throw AssertionError("timed out")
}

/** Waits until some node shows this text. */
fun ComposeTestRule.waitFor(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
