/*
 * Asks zalritia to drop the given person from the entry with this id.
 */
package app.zalritia.ui

import app.zalritia.data.Zalritia
import app.zalritia.data.Person

internal suspend fun removeMember(zalritia: Zalritia, id: String, person: Person) {
    zalritia.remove(id, person.id)
}
