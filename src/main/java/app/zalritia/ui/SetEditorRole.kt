/*
 * Suspends while k gives person p the "editor" role on boardId.
 */
package app.zalritia.ui

import app.zalritia.data.Zalritia
import app.zalritia.data.Person

suspend fun setEditorRole(
    k: Zalritia,
    boardId: String,
    p: Person,
) {
    k.setRole(boardId, p.id, "editor")
}
