/*
 * Drives the home screen of the launched app against the in-memory server in `stub`. Tests change
 * that server's state mid-test, such as failing project calls, renaming a project or answering
 * invites, and then check what the screen shows. Several also check what the server or the stored
 * preferences hold afterwards. Each test launches signed in and relies on the inherited helpers to
 * wait for texts to appear or vanish.
 */
package app.zalritia

import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeDown
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import app.zalritia.stub.drawn
import org.junit.Test
import org.robolectric.annotation.GraphicsMode

/** J6–J10 and J12: the grid, folders, workspaces, invites, team invites and search. */
class HomeTest : AppTest() {
    /**
     * Checks once, without waiting, so it is used after gone() has already settled the screen.
     */
    private fun shown(text: String) = ui.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty()

    @Test fun gridShowsTroubleThenRetries() {
        // While set, the server answers every /api/projects call with 500 and the error "The
        // projects are unavailable", which the grid shows under its own heading.
        stub.failProjects = true
        launch(user = "u-ada")
        see("Couldn't load your projects")
        see("The projects are unavailable")
        // Cleared before the retry so the next project request succeeds.
        stub.failProjects = false
        tap("Try again")
        see("Harbor Cafe")
        see("Lumen Lamps")
    }

    @Test fun pullToRefreshShowsNewProjects() {
        launch(user = "u-ada")
        see("Harbor Cafe")
        // Changes only the server's memory and pushes nothing to the app, so the new name can
        // appear only after the grid reloads.
        stub.projects["p-harbor"]!!.name = "Harbor Bakery"
        // The swipe goes to the scrollable node that contains the "Projects" heading, so it lands
        // on the grid's pull-to-refresh.
        ui.onNode(hasScrollAction() and hasAnyDescendant(hasText("Projects"))).performTouchInput { swipeDown() }
        see("Harbor Bakery")
    }

    /**
     * Native graphics are needed so drawn() renders real pixels instead of a blank bitmap.
     */
    @Test @GraphicsMode(GraphicsMode.Mode.NATIVE) fun tilesShowTheirThumbnailsThroughTheApp() {
        launch(user = "u-ada")
        see("Harbor Cafe")
        val tile = ui.onNode(hasText("Harbor Cafe") and hasClickAction()).fetchSemanticsNode().boundsInWindow
        // thumbColour gives a 24-bit RGB value. OR-ing in 0xff000000 adds the opaque alpha that
        // getPixel's ARGB result carries.
        val colour = 0xff000000.toInt() or stub.thumbColour("p-harbor.png")
        // Samples the tile's horizontal centre a quarter of the way down and retries until the
        // thumbnail's colour is there.
        until { drawn(scenario).getPixel(tile.center.x.toInt(), (tile.top + tile.height / 4).toInt()) == colour }
    }

    @Test fun folderChipFiltersAndTappingAgainClears() {
        launch(user = "u-ada")
        see("Orbit Books")
        tap("Websites")
        gone("Orbit Books")
        // The tile still present after the filter must be one in the "Websites" folder.
        assertTrue(shown("Harbor Cafe"))
        tap("Websites")
        see("Orbit Books")
    }

    @Test fun switchingTeamReloadsTheGrid() {
        launch(user = "u-ada")
        see("Harbor Cafe")
        // Switching team makes the grid ask the server for that team's projects only, so the other
        // team's tiles go.
        tap("Studio")
        see("Studio Site")
        gone("Harbor Cafe")
    }

    @Test fun acceptedInviteAddsTheProjectAndDeclinedOneGoes() {
        launch(user = "u-ada")
        see("Cy Newcomer · can edit")
        tap("Accept")
        see("Garden Club")
        // Accepting removes the invite on the server and gives the user the invite's role on the
        // project. The check waits because that request finishes off the test thread.
        ui.waitUntil(5_000) { stub.invites.isEmpty() && stub.projects["p-garden"]!!.members["u-ada"] == "editor" }
    }

    @Test fun declinedInviteGoes() {
        launch(user = "u-ada")
        see("Cy Newcomer · can edit")
        tap("Decline")
        gone("Cy Newcomer · can edit")
        assertTrue(stub.invites.isEmpty())
        // Declining removes the invite without adding the user as a member.
        assertTrue(stub.projects["p-garden"]!!.members["u-ada"] == null)
    }

    @Test fun joinedTeamBecomesTheWorkspace() {
        launch(user = "u-ada")
        see("Cy Newcomer · member")
        tap("Join")
        see("No projects here yet.")
        // Joining stores the joined team's id as the workspace preference.
        ui.waitUntil(5_000) { prefs.getString("workspace", null) == "t-guild" }
        assertEquals("member", stub.teams["t-guild"]!!.members["u-ada"])
        see("Guild")
    }

    @Test fun declinedTeamInviteGoes() {
        launch(user = "u-ada")
        see("Cy Newcomer · member")
        // Both a project invite and a team invite show a Decline button. Index 1 takes the second
        // match in tree order, the team invite's.
        ui.onAllNodes(hasText("Decline") and androidx.compose.ui.test.hasClickAction())[1].performClick()
        gone("Cy Newcomer · member")
        assertTrue(stub.teamInvites.isEmpty())
    }

    @Test fun searchFiltersByTypedText() {
        launch(user = "u-ada")
        see("Orbit Books")
        tap("Search")
        // Upper-case input still finds "Lumen Lamps", so the match ignores case.
        type(0, "LUM")
        gone("Orbit Books")
        assertTrue(shown("Lumen Lamps"))
    }
}
