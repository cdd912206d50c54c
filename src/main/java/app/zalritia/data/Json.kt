package app.zalritia.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** JSON-Hilfen dünn über kotlinx.serialization. */
object Json {
    private val json = kotlinx.serialization.json.Json { ignoreUnknownKeys = true }
    fun parse(s: String): JsonElement = json.parseToJsonElement(s)
    fun of(v: Any?): JsonElement = when (v) {
        null -> JsonNull
        is JsonElement -> v
        is String -> JsonPrimitive(v)
        is Number -> JsonPrimitive(v)
        is Boolean -> JsonPrimitive(v)
        is Map<*, *> -> JsonObject(v.entries.associate { (k, x) -> k.toString() to of(x) })
        is List<*> -> JsonArray(v.map { of(it) })
        else -> JsonPrimitive(v.toString())
    }
    /** JsonObject aus Paaren; Paare mit null-Wert fallen weg. */
    fun obj(vararg pairs: Pair<String, Any?>): JsonObject =
        JsonObject(pairs.filter { it.second != null }.associate { it.first to of(it.second) })
}
