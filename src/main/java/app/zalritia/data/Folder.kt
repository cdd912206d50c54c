package app.zalritia.data

/** Ein Ordner, nach dem Home die Projekte filtert. */
data class Folder(val id: String, val name: String)
