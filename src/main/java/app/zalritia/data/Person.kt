package app.zalritia.data

// A member of a room and their role in it.
data class Person(val id: String, val name: String?, val email: String?, val image: String?, val role: String)
