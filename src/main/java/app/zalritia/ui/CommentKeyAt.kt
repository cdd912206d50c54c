/*
 * Function object that maps a list index to that comment's key.
 */
package app.zalritia.ui

import app.zalritia.data.Comment

class CommentKeyAt(private val key: (Comment) -> Any, private val items: List<Comment>) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
