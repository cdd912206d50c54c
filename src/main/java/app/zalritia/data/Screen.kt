package app.zalritia.data

/** Ein Screen (Frame) des Boards: Schlüssel, Name, optional ein Vorschaubild. */
data class Screen(val key: String, val name: String, val thumb: String? = null)
