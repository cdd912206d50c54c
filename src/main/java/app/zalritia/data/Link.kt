package app.zalritia.data

// State of the connection to a room.
enum class Link { Connecting, Online, Offline }
