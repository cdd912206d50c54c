/*
 * Closed set of destinations, so a when over Route can be exhaustive.
 */
package app.zalritia.ui

sealed interface Route {
    data object Home : Route
    data class Project(val id: String, val name: String? = null) : Route

    data class Present(val id: String, val at: String?) : Route
}
