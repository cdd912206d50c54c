/*
 * Being an object, one shared instance serves every caller.
 */
package app.zalritia.ui

// Returns null for every item.
object HomeGridNullKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
