/*
 * Function object mapping an index to the content type computed for that comment.
 */
package app.zalritia.ui

import app.zalritia.data.Comment

class CommentContentTypeAt(private val contentType: (Comment) -> Any?, private val items: List<Comment>) :
    (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
