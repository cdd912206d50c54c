package app.zalritia.data

/** Fehlerantwort der API mit HTTP-Status. */
class ApiError(val status: Int, message: String) : Exception(message)
