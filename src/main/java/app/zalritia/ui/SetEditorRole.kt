/*
 * Suspends while zalritia gives person the "editor" role on boardId.
 */
package app.zalritia.ui

import app.zalritia.data.Zalritia
import app.zalritia.data.Person

suspend fun setEditorRole(
    zalritia: Zalritia,
    boardId: String,
    person: Person,
) {
    zalritia.setRole(boardId, person.id, "editor")
}
