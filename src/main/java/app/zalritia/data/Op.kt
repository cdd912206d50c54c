package app.zalritia.data

import kotlinx.serialization.json.JsonElement

/** One keyed set on a node. */
data class Op(val node: String, val key: String, val value: JsonElement?)
