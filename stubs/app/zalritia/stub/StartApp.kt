/*
 * The README's start command: starts the stub server, then MainActivity under Robolectric (the
 * app's host here) pointed at it, prints the texts on screen and saves a screenshot; then signs in
 * through the app's own sign-in form as the seeded user and does the same for Home.
 * Run: mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
package app.zalritia.stub

import android.graphics.Bitmap
import android.graphics.Canvas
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
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zalritia.MainActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun start() {
        val stub = StubServer.shared()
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
            show("home")
        }
    }

    private fun show(scenario: ActivityScenario<MainActivity>, name: String) {
        ui.waitForIdle()
        println("[start] $name screen texts: " + texts().joinToString(" | "))
        val file = File("target/start-$name.png")
        scenario.onActivity { a ->
            val v = a.window.decorView
            val bitmap = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
            v.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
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

/** Waits until some node shows this text. */
fun ComposeTestRule.waitFor(text: String, timeout: Long = 10_000) =
    waitUntil(timeout) { onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
