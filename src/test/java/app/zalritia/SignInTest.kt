/*
 * Covers sign-in, account creation, magic links, cookie consent and sign-out against the in-memory
 * server. Each test checks what is on screen and, where relevant, the cookie, consent and
 * workspace stored in `prefs`, along with the server's users and sessions. launch() without a user
 * starts signed out, while a user starts with a stored session. `follow` hands a link to the
 * running activity as a new intent, the way an opened link would arrive.
 */
package app.zalritia

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** J1–J5 and J11: launch, password, account, magic link, cookie choice, sign out. */
class SignInTest : AppTest() {
    @Test fun launchWithoutSessionShowsSignIn() {
        launch()
        see("Welcome back.")
    }

    @Test fun launchWithStoredSessionLandsOnHome() {
        launch(user = "u-ada")
        see("Harbor Cafe")
    }

    @Test fun passwordSignInShowsTheUsersProjects() {
        launch()
        signIn("ada@example.com", "analytical")
        see("Lumen Lamps")
        // The server's sign-in answers with a Set-Cookie of better-auth.session_token=<token>, and
        // the app stores that pair.
        assertEquals(true, prefs.getString("cookie", null)?.startsWith("better-auth.session_token="))
    }

    @Test fun wrongPasswordShowsTheServersError() {
        launch()
        signIn("ada@example.com", "wrong")
        // The server's 401 error text is shown as it comes back.
        see("Invalid email or password")
        see("Welcome back.")
    }

    @Test fun signInButtonWaitsForBothFields() {
        launch()
        see("Welcome back.")
        // Stays disabled until both fields hold text, and a single character in each is enough.
        button("Sign in").assertIsNotEnabled()
        type(0, "ada@example.com")
        button("Sign in").assertIsNotEnabled()
        type(1, "x")
        button("Sign in").assertIsEnabled()
    }

    @Test fun newAccountIsSignedInAfter() {
        launch()
        see("Welcome back.")
        tap("Make an account")
        see("Make your account")
        // "short" has 5 characters and the button stays disabled. Appending "-enough1" makes
        // "short-enough1", 13 characters, which passes the server's 8-character minimum too.
        type(0, "Dee"); type(1, "dee@example.com"); type(2, "short")
        button("Make my account").assertIsNotEnabled()
        type(2, "-enough1")
        tap("Make my account")
        see("Projects")
        // Sign-up also creates the user's own team with no projects in it, so Home opens empty.
        see("No projects here yet.")
        // Users live in an insertion-ordered map, so the newest account is last.
        assertEquals("Dee", stub.users.values.last().name)
    }

    @Test fun magicLinkWaitsForMailThenSignsIn() {
        val scenario = launch()
        see("Welcome back.")
        type(0, "ada@example.com")
        tap("Email me a link")
        see("Check your mail: the link in it signs you in.")
        follow(scenario, stub.mailedLinks.single())
        see("Harbor Cafe")
    }

    @Test fun signInLinkThisAppDidNotAskForIsIgnored() {
        val scenario = launch()
        see("Welcome back.")
        // The cookie is a real session for u-bo, but the app never asked for a link here, so it
        // must store nothing.
        follow(scenario, "zalritia://auth?cookie=" + Uri.encode(stub.sessionFor("u-bo")))
        see("Welcome back.")
        assertNull(prefs.getString("cookie", null))
    }

    private fun follow(scenario: ActivityScenario<MainActivity>, link: String) {
        // onNewIntent is protected on Activity, so it is reached by reflection with access
        // switched on.
        scenario.onActivity { a ->
            MainActivity::class.java.getDeclaredMethod("onNewIntent", Intent::class.java)
                .apply { isAccessible = true }.invoke(a, Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        }
        // Waits until nothing with the "Zalritia" content description is on screen before the
        // caller checks texts.
        ui.waitUntil(10_000) { ui.onAllNodes(androidx.compose.ui.test.hasContentDescription("Zalritia")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun cookieChoiceIsStoredAndCanBeMadeAgain() {
        // consent = null starts with no stored choice, so the cookie banner shows.
        launch(user = "u-ada", consent = null)
        see("Cookie policy")
        // onLast picks the banner's Decline when more than one clickable Decline is on screen.
        ui.onAllNodes(androidx.compose.ui.test.hasText("Decline") and androidx.compose.ui.test.hasClickAction()).onLast().performClick()
        gone("Cookie policy")
        assertEquals("declined", prefs.getString("consent", null))
        tap("Studio")
        see("Studio Site")
        // With cookies declined, switching team is not saved as the workspace.
        assertNull(prefs.getString("workspace", null))
        tap("Account")
        tap("Cookie choice")
        tap("Cookie policy")
        // Opening the policy starts an activity for its URL, read back from Robolectric's shadow
        // application.
        assertEquals("https://app.example/cookies", shadowOf(app).nextStartedActivity.dataString)
        ui.onAllNodes(androidx.compose.ui.test.hasText("Accept") and androidx.compose.ui.test.hasClickAction()).onLast().performClick()
        gone("Cookie policy")
        tap("Studio")
        // Once accepted, the next team switch is written to preferences, which happens
        // asynchronously.
        ui.waitUntil(5_000) { prefs.getString("workspace", null) == "t-studio" }
    }

    @Test fun acceptedChoiceIsObeyedOnNextLaunch() {
        // commit() writes synchronously, so the preference is in place before the app reads it at
        // launch.
        prefs.edit().putString("workspace", "t-studio").commit()
        launch(user = "u-ada", consent = "accepted")
        see("Studio Site")
        // Waiting for idle first means a banner shown late would still be counted.
        ui.waitForIdle()
        assertEquals(0, ui.onAllNodes(androidx.compose.ui.test.hasText("Cookie policy")).fetchSemanticsNodes().size)
    }

    @Test fun signOutReturnsToSignInWithTheCookieGone() {
        launch(user = "u-ada")
        see("Harbor Cafe")
        tap("Account")
        see("ada@example.com")
        tap("Sign out")
        see("Welcome back.")
        assertNull(prefs.getString("cookie", null))
        // Sign-out removes the session token from the server's memory, leaving none.
        assertEquals(0, stub.sessions.size)
    }
}
