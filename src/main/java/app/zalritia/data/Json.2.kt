/*
 * Callers can chain lookups on a possibly null JsonElement. Key and index lookups return null when
 * the type is wrong, and each get accessor reads a primitive only when its kind matches.
 */
package app.zalritia.data

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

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
fun JsonElement?.getS(): String? = (this as? JsonPrimitive)?.takeIf { it.isString }?.content

fun JsonElement?.getN(): Double? = (this as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull

/**
 * A value like 2.5 fails longOrNull, so it falls back to getN and truncates to 2.
 */
fun JsonElement?.getL(): Long? = (this as? JsonPrimitive)?.takeIf { !it.isString }?.longOrNull ?: getN()?.toLong()

fun JsonElement?.getB(): Boolean? = (this as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull

/**
 * A non-array gives an empty list, so callers can iterate without a null check.
 */
fun JsonElement?.getArr(): List<JsonElement> = this as? JsonArray ?: emptyList()

fun JsonElement?.getObj(): Map<String, JsonElement> = this as? JsonObject ?: emptyMap()
