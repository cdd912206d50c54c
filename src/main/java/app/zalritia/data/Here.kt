package app.zalritia.data

/** Wer gerade anwesend ist. */
data class Here(
    val client: String,
    val user: String,
    val name: String,
    val stage: String?,
    val selection: List<String>,
)
