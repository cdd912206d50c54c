/*
 * Builds a project card from one JSON project object by reading its top-level fields plus two
 * nested objects, v3 and site, with fallbacks chosen in the companion factory.
 */
package app.zalritia.data

import kotlinx.serialization.json.JsonElement

// Read model over a project row; missing fields fall back to defaults, null or empty.
data class ProjectCard(
    val id: String,
    val name: String,
    val role: String,
    val created: Long,
    val updated: Long,
    val folderId: String?,
    val members: List<Person>,
    val at: String,
    val reach: Map<String, String>,
    val thumb: String?,
    val palette: List<String>,            // hex values of the palette entries
    val photos: List<String>,
    val what: String?,
    val live: Boolean,
    val address: String?,
) {
    /**
     * Only the exact string owner counts, so a row without a role, which becomes viewer in of,
     * yields false.
     */
    val yours: Boolean get() = role == "owner"

    companion object {
        fun of(j: JsonElement): ProjectCard {
            // Read once here and reused for every nested field below.
            val v3 = j["v3"]
            val site = j["site"]
            return ProjectCard(
                id = j["id"].s ?: "",
                name = j["name"].s ?: "Untitled",
                role = j["role"].s ?: "viewer",
                created = j["createdAt"].l ?: 0L,
                updated = j["updatedAt"].l ?: j["createdAt"].l ?: 0L,
                folderId = j["folderId"].s,
                members = j["members"].arr.map { personOf(it) },
                at = v3["at"].s ?: "brief",
                reach = v3["reach"].obj.mapValues { it.value.s ?: "" },
                thumb = v3["thumb"].s,
                palette = v3["palette"].arr.mapNotNull { it["hex"].s },
                photos = v3["photos"].arr.mapNotNull { it.s },
                what = v3["what"].s ?: v3["line"].s,
                // prefer the site's live flag; fall back to the v3 one
                live = site["live"].b ?: v3["live"].b ?: false,
                // site url minus the scheme; without a site url, the v3 address
                address = site["url"].s?.removePrefix("https://")?.removePrefix("http://")
                    ?: v3["address"].s,
            )
        }
    }
}
