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
        until { stub.projects["p-harbor"]!!.members["u-bo"] == "editor" }
        ui.onAllNodes(hasText("Can edit") and hasClickAction()).onLast().performClick()
        tap("Remove")
        gone("Bo Viewer")
        assertTrue("u-bo" !in stub.projects["p-harbor"]!!.members)
    }

}
