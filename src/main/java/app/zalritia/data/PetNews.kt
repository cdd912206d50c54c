package app.zalritia.data

/** A pet's role, current state and status line. */
data class PetNews(val role: String, val state: String, val line: String)
