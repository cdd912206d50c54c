package app.zalritia.data

/** Ein Kommentar, optional an einer Position (x, y) auf einem Screen. */
data class Comment(
    val id: String,
    val at: Long,
    val by: String,
    val name: String,
    val text: String,
    val screen: String?,
    val x: Double,
    val y: Double,
    val parent: String?,
    val resolved: Boolean,
)
