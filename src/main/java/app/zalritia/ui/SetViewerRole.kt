/*
 * Suspends while zalritia gives person the "viewer" role on boardId.
 */
package app.zalritia.ui

import app.zalritia.data.Zalritia
import app.zalritia.data.Person

suspend fun setViewerRole(
    zalritia: Zalritia,
    boardId: String,
    person: Person,
) {
    zalritia.setRole(boardId, person.id, "viewer")
}
