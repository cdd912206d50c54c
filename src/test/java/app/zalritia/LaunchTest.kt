package app.zalritia

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class LaunchTest {
    @get:Rule val ui = createAndroidComposeRule<MainActivity>()

    @Test fun splashGivesWayToSignInWithoutSession() {
        ui.waitUntil(5_000) { ui.onAllNodes(hasText("Welcome back.")).fetchSemanticsNodes().isNotEmpty() }
        ui.onNode(hasText("Make an account")).assertExists()
    }
}
