/*
 * Function object that ignores its argument and always returns null.
 */
package app.zalritia.ui

object CommentsNoKey : (Any?) -> Any? {
    override fun invoke(i: Any?): Any? = null
}
