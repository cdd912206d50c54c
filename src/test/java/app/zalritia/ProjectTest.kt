package app.zalritia

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performTouchInput
import androidx.test.espresso.Espresso
import app.zalritia.data.Op
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProjectTest : AppTest() {
    /**
     * Two frames in the form bridge().screens accepts. "home" comes first, and "menu" is the key
     * later passed to at().
     */
    private val frames = """[{"key":"home","name":"Home"},{"key":"menu","name":"Menu"}]"""

    private fun open(project: String, user: String = "u-ada") {
        launch(user = user, link = "zalritia://p/$project")
        see("Loading the design")
    }

    /**
     * The URL the web view was last asked to load, read from Robolectric's shadow. Tests pass it
     * both as the assertion message and as the value checked.
     */
    private fun loaded() = shadowOf(web()).lastLoadedUrl

    @Test fun tileOpensTheRoomWithTheNameItCaughtUp() {
        launch(user = "u-ada")
        // Renames only the room's "v3" node, so the tile still carries the old Project.name. The
        // project screen shows the new name once its sync catches up.
        stub.projects["p-harbor"]!!.room.nodes["v3"]!!["name"] = JsonPrimitive("Harbor Bistro")
        see("Harbor Cafe")
        tap("Harbor Cafe")
        see("Harbor Bistro")
        see("Loading the design")
    }

    @Test fun deepLinksOpenTheProjectAndBackLandsOnHome() {
        open("p-orbit")
        see("Orbit Books")
        back()
        see("Projects")
        // The first activity is closed before relaunching with an https link to the same /p/ path.
        scenario.close()
        launch(user = "u-ada", link = "https://api.example/p/p-lumen")
        see("Lumen Lamps")
    }

    @Test fun viewerSeesTheirStatusAndAGoneProjectSaysSo() {
        open("p-harbor", user = "u-bo")
        see("You can view and comment")
        scenario.close()
        // No project with this id exists on the server, whose sync socket closes with code 4004
        // for an unknown project.
        launch(user = "u-ada", link = "zalritia://p/p-missing")
        see("Can't open this project")
    }

    @Test fun lostConnectionShowsOfflineThenReconnects() {
        open("p-harbor")
        see("Harbor Cafe")
        // Set before the drop: failProjects is checked ahead of the sync route, so reconnect
        // attempts are answered with 500 until it is cleared.
        stub.failProjects = true
        // Closes every sync socket of the project with code 1001.
        stub.drop("p-harbor")
        see("Offline, trying again")
        stub.failProjects = false
        // Polls until the offline notice has gone, since the reconnect happens off the main
        // thread.
        until { ui.onAllNodes(hasText("Offline, trying again")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun boardFollowsTheBridgeAndPresentOpensOnItsFrame() {
        open("p-harbor")
        // The board opens on the project's view page with board=1.
        assertTrue(loaded(), loaded().endsWith("/m/p-harbor/view?board=1"))
        bridge().screens(frames)
        gone("Loading the design")
        bridge().at("menu")
        tap("Present")
        see("Getting the prototype ready")
        assertTrue(loaded(), loaded().endsWith("/m/p-harbor/view?at=menu"))
    }

    @Test fun boardFailsAfterItsTimeRetriesAndShowsEmpty() {
        open("p-harbor")
        // No screens message is sent, so advancing the main clock 20 seconds runs the board into
        // its failure state.
        ui.mainClock.advanceTimeBy(20_000)
        see("Couldn't open the design")
        tap("Try again")
        see("Loading the design")
        // An empty frame list gives the empty state rather than an error.
        bridge().screens("[]")
        see("Nothing designed yet")
    }

    @Test fun mirrorLoadsTheMirrorPageAndNamesWhoIsFollowed() {
        open("p-harbor")
        bridge().screens(frames)
        tap("Mirror")
        see("Open Visual on a computer and pick a frame")
        // No at() was sent, so the mirror page opens on "home", the first frame in the list.
        assertTrue(loaded(), loaded().endsWith("/m/p-harbor/mirror?board=1&at=home"))
        // The message names who is connected, who is followed and which screen they are on.
        bridge().mirror("""{"who":["Ada Lovelace"],"by":"Ada Lovelace","screen":"menu"}""")
        see("Mirroring Ada Lovelace in Visual")
        tap("Stop mirroring")
        gone("Mirroring Ada Lovelace in Visual")
    }

    @Test fun presentHidesItsChromeBringsItBackAndCloses() {
        open("p-harbor")
        bridge().screens(frames)
        tap("Present")
        // The presentation reports its frames again, which ends its loading state.
        bridge().screens(frames)
        gone("Getting the prototype ready")
        see("Close")
        // Three seconds of main-clock time with no touch hides the Close control.
        ui.mainClock.advanceTimeBy(3_000)
        gone("Close")
        // A tap near the top centre of the screen brings the controls back.
        ui.onRoot().performTouchInput { click(Offset(centerX, 20f)) }
        see("Close")
        tap("Close")
        see("Harbor Cafe")
    }

    @Test fun presentFailsRetriesAndShowsEmpty() {
        open("p-harbor")
        bridge().screens(frames)
        tap("Present")
        see("Getting the prototype ready")
        ui.mainClock.advanceTimeBy(20_000)
        see("Couldn't start the prototype")
        tap("Try again")
        see("Getting the prototype ready")
        bridge().screens("[]")
        see("Nothing to present yet")
    }

    @Test fun backClosesTheSheetBeforeLeavingTheProject() {
        open("p-harbor")
        bridge().screens(frames)
        tap("Comments")
        see("Make the logo bigger")
        // The system back press closes the comment sheet first, leaving the project open.
        Espresso.pressBack()
        gone("Make the logo bigger")
        see("Harbor Cafe")
        back()
        see("Projects")
    }

    @Test fun anotherClientsCommitShowsWithoutReload() {
        open("p-harbor")
        see("Harbor Cafe")
        // A second sync client for the same user. It must be caught up before it can send a
        // change.
        val other = otherClient("u-ada")
        val room = other.open("p-harbor")
        until { room.caughtUp.value }
        // The server applies the batch, renames the project and sends the commit to every socket
        // in the room, including the app's own socket.
        room.change(listOf(Op("v3", "name", JsonPrimitive("Harbor Bistro"))))
        see("Harbor Bistro")
        // Releases the second client's hold on the room.
        other.release("p-harbor")
    }
}
