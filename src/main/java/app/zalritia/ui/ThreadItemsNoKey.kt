/*
 * A one-argument function that ignores its input and always returns null.
 */
package app.zalritia.ui

private object ThreadItemsNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? =
        null
}
