package app.zalritia

import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import app.zalritia.data.Zalritia
import app.zalritia.stub.StubServer
import app.zalritia.ui.Bridge
import coil3.SingletonImageLoader
import app.zalritia.stub.letCoilLoad
import app.zalritia.stub.resumeOnMain
import app.zalritia.stub.until
import app.zalritia.stub.waitFor
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.rules.TestRule
import org.junit.runners.model.Statement
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** Runs the real MainActivity against the stub server, reset to its seed before each test. */
@RunWith(AndroidJUnit4::class)
abstract class AppTest {
    // Robolectric empties the main looper after each test. A dispatch that Compose's (static) UI
    // dispatcher posts while the rule below shuts down would go with it and leave that dispatcher
    // waiting for ever, so no later test gets idle: the looper runs it first.
    @get:Rule(order = 0) val settle = TestRule { base, _ ->
        object : Statement() { override fun evaluate() = try { base.evaluate() } finally { shadowOf(Looper.getMainLooper()).idle() } }
    }
    @get:Rule(order = 1) val ui = createEmptyComposeRule()
    lateinit var stub: StubServer
    lateinit var scenario: ActivityScenario<MainActivity>
    val app: ZalritiaApp get() = ApplicationProvider.getApplicationContext()
    val prefs get() = app.getSharedPreferences("zalritia", Context.MODE_PRIVATE)

    @Before fun startStub() {
        ui.resumeOnMain()
        stub = StubServer.shared()
        // Coil's loader and disk cache are static: drop what an earlier test's app made and fetched.
        SingletonImageLoader.reset()
        letCoilLoad(app).diskCache?.clear()
    }

    // An activity left open keeps its Recomposer registered, and later tests wait on it.
    @After fun closeApp() { if (::scenario.isInitialized) scenario.close() }

    /** Stores a session for [user] (and the cookie choice) as a past run would, then starts the app. */
    fun launch(user: String? = null, consent: String? = "accepted", link: String? = null): ActivityScenario<MainActivity> {
        prefs.edit().apply {
            user?.let { putString("cookie", stub.sessionFor(it)) }
            consent?.let { putString("consent", it) }
        }.commit()
        scenario = if (link == null) ActivityScenario.launch(MainActivity::class.java)
        else ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, Uri.parse(link)).setClass(app, MainActivity::class.java))
        ui.waitUntil(10_000) { ui.onAllNodes(hasContentDescription("Zalritia")).fetchSemanticsNodes().isEmpty() }
        return scenario
    }

    fun until(check: () -> Boolean) = ui.until(check)

    /** The WebView on screen (the last in the view tree); bridge() is what its page would call. */
    fun web(): WebView {
        ui.waitForIdle()
        var found: WebView? = null
        fun walk(v: View) { if (v is WebView) found = v else if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) } }
        scenario.onActivity { walk(it.window.decorView) }
        return found!!
    }
    fun bridge() = shadowOf(web()).getJavascriptInterface("ZalritiaPhone") as Bridge
    fun back() = scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }

    /** Another install of the app's own client (its own prefs and tab), signed in as [user]. */
    fun otherClient(user: String): Zalritia {
        val other = object : ContextWrapper(app) {
            override fun getSharedPreferences(name: String, mode: Int) = super.getSharedPreferences("$user-$name", mode)
        }
        other.getSharedPreferences("zalritia", Context.MODE_PRIVATE).edit().putString("cookie", stub.sessionFor(user)).commit()
        return Zalritia(other)
    }

    fun see(text: String) = ui.waitFor(text)
    fun gone(text: String) = ui.waitUntil(10_000) { ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isEmpty() }
    fun button(text: String) = ui.onAllNodes(hasText(text) and hasClickAction())[0]
    fun tap(text: String) = button(text).performClick()
    fun type(field: Int, text: String) = ui.onAllNodes(hasSetTextAction())[field].performTextInput(text)

    fun signIn(email: String, password: String) {
        see("Welcome back."); type(0, email); type(1, password); tap("Sign in")
    }
}
