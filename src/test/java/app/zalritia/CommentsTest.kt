/*
 * Drives the app through the Harbor Cafe board. Each test opens the board by deep link and feeds
 * its screens through the bridge as the page would. It then checks the comment sheet, threads and
 * share list on screen and in the stub server's stored state. The stored comment nodes are read
 * under stub.lock, and one test also reads them through a second client, so each UI step must
 * reach the server and not only the screen.
 */
package app.zalritia

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import app.zalritia.data.comments
import org.junit.Test

/** Comments and sharing on Harbor Cafe, whose seed holds an open comment with a reply and a resolved one. */
class CommentsTest : AppTest() {
    /**
     * Waits for the loading text to appear before sending the screens list, then waits for that
     * text to go.
     */
    private fun board(user: String = "u-ada") {
        launch(user = user, link = "zalritia://p/p-harbor")
        see("Loading the design")
        bridge().screens("""[{"key":"home","name":"Home"},{"key":"menu","name":"Menu"}]""")
        gone("Loading the design")
    }

    /**
     * The stored comment values are turned into JSON strings, so the tests match fragments such as
     * "\"resolved\":true".
     */
    private fun stored() = synchronized(stub.lock) { stub.projects["p-harbor"]!!.room.nodes["v3~comments"]!!.values.map { it.toString() } }

    @Test fun sheetListsOpenAndResolvedAndOpensAThread() {
        board()
        tap("Comments")
        see("Make the logo bigger")
        see("Home · 1 reply")
        tap("Resolved")
        tap("Menu prices are out of date")
        see("On Menu")
        see("Reopen comment")
    }

    @Test fun placedCommentIsPostedAndAnotherClientSeesIt() {
        board()
        tap("Comments")
        tap("Add a comment")
        see("Tap the design where your comment goes")
        // Places the comment at fractional coordinates on the Menu screen, as a tap on the page
        // would.
        bridge().place("""{"screen":"menu","x":0.3,"y":0.7}""")
        see("On Menu")
        type(0, "Prices in bold")
        // Post comment becomes enabled only once the typed text is in place.
        until { ui.onAllNodes(hasText("Post comment") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("Post comment")
        until { stored().any { "Prices in bold" in it && "\"screen\":\"menu\"" in it } }
        val other = otherClient("u-bo")
        val room = other.open("p-harbor")
        // The second client must have caught up before its comment list counts.
        until { room.caughtUp.value && room.comments().any { it.text == "Prices in bold" } }
        other.release("p-harbor")
    }

    @Test fun viewerSeesTheThreadButCannotResolveIt() {
        board(user = "u-bo")
        // Opens the thread straight through the bridge, as a tap on the pin would.
        bridge().thread("c-logo")
        see("Agreed, doing it")
        assertTrue(ui.onAllNodes(hasText("Resolve comment")).fetchSemanticsNodes().isEmpty())
    }

    @Test fun threadRepliesResolvesAndReopens() {
        board()
        bridge().thread("c-logo")
        see("Agreed, doing it")
        type(0, "Done now")
        tap("Send reply")
        until { stored().any { "Done now" in it && "\"parent\":\"c-logo\"" in it } }
        tap("Resolve comment")
        until { stored().any { "c-logo\"" in it && "\"resolved\":true" in it } }
        bridge().thread("c-logo")
        tap("Reopen comment")
        until { stored().any { "\"id\":\"c-logo\"" in it && "\"resolved\":false" in it } }
    }

    @Test fun ownerInvitesChangesARoleAndRemovesAMember() {
        board()
        tap("Share")
        see("Bo Viewer")
        type(0, "dee@example.com")
        tap("Send invite")
        see("Invited · can edit")
        assertEquals("editor", stub.invites.single { it.email == "dee@example.com" }.role)
        // Bo's role button is the last "Can view" one. After it changes, both the new invite and
        // Bo show "Can edit".
        ui.onAllNodes(hasText("Can view") and hasClickAction()).onLast().performClick()
        ui.onAllNodes(hasText("Can edit")).onLast().performClick()
        until { ui.onAllNodes(hasText("Can edit") and hasClickAction()).fetchSemanticsNodes().size == 2 }
        assertEquals("editor", stub.projects["p-harbor"]!!.members["u-bo"])
        ui.onAllNodes(hasText("Can edit") and hasClickAction()).onLast().performClick()
        tap("Remove")
        gone("Bo Viewer")
        assertTrue("u-bo" !in stub.projects["p-harbor"]!!.members)
    }

    @Test fun makingAMemberOwnerLeavesTheOldOwnerAnEditor() {
        board()
        tap("Share")
        see("Bo Viewer")
        ui.onAllNodes(hasText("Can view") and hasClickAction()).onLast().performClick()
        ui.onAllNodes(hasText("Owner")).onLast().performClick()
        // Bo becomes owner, and the old owner is expected to stay on as an editor.
        until { stub.projects["p-harbor"]!!.members == mapOf("u-ada" to "editor", "u-bo" to "owner") }
    }

}
