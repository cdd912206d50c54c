package app.zalritia

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

/** Comments and sharing on Harbor Cafe, whose seed holds an open comment with a reply and a resolved one. */
class CommentsTest : AppTest() {
    private fun board(user: String = "u-ada") {
        launch(user = user, link = "zalritia://p/p-harbor")
        see("Loading the design")
        bridge().screens("""[{"key":"home","name":"Home"},{"key":"menu","name":"Menu"}]""")
        gone("Loading the design")
    }

    private fun stored() = stub.projects["p-harbor"]!!.room.nodes["v3~comments"]!!.values.map { it.toString() }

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
        ui.onAllNodes(hasText("Can view") and hasClickAction()).onLast().performClick()
        ui.onAllNodes(hasText("Can edit")).onLast().performClick()
        until { ui.onAllNodes(hasText("Can edit") and hasClickAction()).fetchSemanticsNodes().size == 2 }
        assertEquals("editor", stub.projects["p-harbor"]!!.members["u-bo"])
        ui.onAllNodes(hasText("Can edit") and hasClickAction()).onLast().performClick()
        tap("Remove")
        gone("Bo Viewer")
        assertTrue("u-bo" !in stub.projects["p-harbor"]!!.members)
    }

}
