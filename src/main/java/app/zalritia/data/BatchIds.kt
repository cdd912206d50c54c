package app.zalritia.data

/**
 * ID-Vorrat je Projekt.
 */
interface BatchIds {
    fun next(project: String): Int
    fun atLeast(project: String, n: Int)
}
