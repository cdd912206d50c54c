/*
 * Renders one row of a lazy comment list. It takes the comment at index from items, then searches
 * the full comments list for its replies and screens for its screen name. It shows them in a
 * rounded row, and tapping the row passes the comment to onOpen.
 */
package app.zalritia.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import app.zalritia.data.Comment
import app.zalritia.data.Screen

@Composable
fun LazyItemScope.CommentItemContent(
    index: Int,
    items: List<Comment>,
    comments: List<Comment>,
    screens: List<Screen>,
    onOpen: (Comment) -> Unit,
) {
    val comment = items[index]
    // Counts only direct replies, whose parent equals this comment's id; the whole comments list
    // is scanned again for every row.
    val replyCount = comments.count { c -> c.parent == comment.id }
    // The first screen whose key matches is used; with no match screenName stays null and the "On
    // ..." label is left out.
    val screenName = screens.firstOrNull { s -> s.key == comment.screen }?.name
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { onOpen(comment) }
                .padding(horizontal = 4.dp, vertical = 10.dp),
    ) {
        Face(comment.name)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Row {
                Text(comment.name, style = K.t.smallStrong)
                Text(" · " + ago(comment.at), style = K.t.small, color = K.c.text4)
            }
            Text(comment.text, style = K.t.body, maxLines = 3)
            // For example, screen name Home and 2 replies give "On Home · 2 replies"; with
            // neither, the list is empty and no summary line is drawn.
            val where =
                listOfNotNull(
                    if (screenName != null) "On $screenName" else null,
                    if (replyCount > 0) "$replyCount ${if (replyCount == 1) "reply" else "replies"}" else null,
                )
            if (where.isNotEmpty()) Text(where.joinToString(" · "), style = K.t.small, color = K.c.text3)
        }
    }
}
