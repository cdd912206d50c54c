package app.zalritia.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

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

/*
 * Callers can chain lookups on a possibly null JsonElement. Key and index lookups return null when
 * the type is wrong, and each typed property reads a primitive only when its kind matches.
 */

// Safe access to the dynamic JSON that comes back from a room. An unknown or
// missing key yields null instead of throwing, and the typed accessors coerce
// what they can, so a slightly different shape degrades instead of crashing.

operator fun JsonElement?.get(key: String): JsonElement? = (this as? JsonObject)?.get(key)

/**
 * A negative index or one past the end gives null through getOrNull instead of an exception.
 */
operator fun JsonElement?.get(i: Int): JsonElement? = (this as? JsonArray)?.getOrNull(i)

/**
 * Only quoted JSON strings count, so the number 5 yields null here, not "5".
 */
val JsonElement?.s: String? get() = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

val JsonElement?.n: Double? get() = (this as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

/**
 * A value like 2.5 fails longOrNull, so it falls back to n and truncates to 2.
 */
val JsonElement?.l: Long? get() = (this as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: n?.toLong()

val JsonElement?.b: Boolean? get() = (this as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

/**
 * A non-array gives an empty list, so callers can iterate without a null check.
 */
val JsonElement?.arr: List<JsonElement> get() = this as? JsonArray ?: emptyList()

val JsonElement?.obj: Map<String, JsonElement> get() = this as? JsonObject ?: emptyMap()
