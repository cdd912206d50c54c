/*
 * Suspends while k gives person p the "viewer" role on boardId.
 */
package app.zalritia.ui

import app.zalritia.data.Zalritia
import app.zalritia.data.Person

suspend fun setViewerRole(
    k: Zalritia,
    boardId: String,
    p: Person,
) {
    k.setRole(boardId, p.id, "viewer")
}
