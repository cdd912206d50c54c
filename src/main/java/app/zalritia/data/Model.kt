/*
 * Reads and writes room state through Room's get(node, key), keys(node) and change with a list of
 * Op. Fields sit under one node, and a field may be split into string pieces under a sibling node
 * named after its key. Comments are separate entries under their own node.
 */
package app.zalritia.data

import kotlin.random.Random
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

// The product shapes, read out of a Room. A room is a generic JSON node map;
// these interpret it. A missing field degrades to a default, so an older or
// foreign room still opens.

fun personOf(j: JsonElement): Person =
    Person(
        j["id"].s ?: "",
        j["name"].s,
        j["email"].s,
        j["image"].s,
        j["role"].s ?: "viewer",
    )

/** The node a room holds its product state in. */
private const val NODE = "v3"

/** The node comments are keyed inside. */
private const val COMMENTS = "v3~comments"

/**
 * Read one room field. A value stored in chunks is reassembled from its
 * pieces, joined, and parsed back into the value it was.
 */
fun Room.field(key: String): JsonElement? {
    val node = get(NODE, key)
    // Without a numeric $chunks entry, the stored value is returned as is. A count of 3 for key
    // "name" means pieces "0", "1" and "2" under node "v3~name".
    val chunks = node["\$chunks"].l ?: return node
    val sb = StringBuilder()
    for (i in 0 until chunks) {
        // A missing or non-string piece makes the whole field null, never a partial value.
        val piece = get("$NODE~$key", i.toString()).s ?: return null
        sb.append(piece)
    }
    // Joined text that fails to parse gives null instead of throwing.
    return runCatching { Json.parse(sb.toString()) }.getOrNull()
}

// These go through `field` so a chunked value reads back whole.
fun Room.name(): String = field("name").s ?: "Untitled"

fun Room.at(): String = field("at").s ?: "brief"

/**
 * Entries without a string id are dropped. A missing timestamp becomes 0, so that comment sorts
 * first.
 */
fun Room.comments(): List<Comment> =
    keys(COMMENTS)
        .mapNotNull { k ->
            val j = get(COMMENTS, k) ?: return@mapNotNull null
            Comment(
                j["id"].s ?: return@mapNotNull null,
                j["at"].l ?: 0,
                j["by"].s ?: "",
                j["name"].s ?: "Someone",
                j["text"].s ?: "",
                j["screen"].s,
                j["x"].n ?: 0.0,
                j["y"].n ?: 0.0,
                j["parent"].s,
                j["resolved"].b == true,
            )
        }
        .sortedBy { it.at }

/** Leave a comment, stored under a new time-based key. */
fun Room.comment(by: String, name: String, text: String, screen: String?, x: Double, y: Double, parent: String?) {
    // The current time in base 36 is followed by four random base-36 digits, padded so the suffix
    // is always four characters long.
    val id = "c-" + System.currentTimeMillis().toString(36) + "-" + Random.nextInt(36 * 36 * 36 * 36).toString(36).padStart(4, '0')
    val value = Json.obj(
        "id" to id,
        "at" to System.currentTimeMillis(),
        "by" to by,
        "name" to name,
        "text" to text,
        "screen" to screen,
        "x" to x,
        "y" to y,
        "parent" to (parent ?: JsonNull),
    )
    change(listOf(Op(COMMENTS, id, value)))
}

/**
 * Mark a thread resolved or reopen it. A comment is marked rather than deleted, so thread context is kept.
 */
fun Room.resolve(comment: String, resolved: Boolean) {
    // A missing or non-object entry is left alone without error.
    val current = get(COMMENTS, comment) as? JsonObject ?: return
    // Every existing field is kept and only resolved is overridden.
    change(listOf(Op(COMMENTS, comment, JsonObject(current + ("resolved" to JsonPrimitive(resolved))))))
}
