/*
 * Keeps a local copy of one project's node-to-key-to-value document in step with the server over a
 * WebSocket, with unacknowledged local edits layered on top. Local changes queue in waiting. Once
 * catch-up has arrived, flush gives each queued batch an id and moves it to inflight. A batch
 * leaves inflight when the server acknowledges it, rejects it or echoes it back in a commit. Reads
 * replay the inflight ops and then the waiting ops over doc, so the newest pending write wins.
 * Incoming messages run through onDown, which updates doc, seq and the StateFlows, and a lost
 * connection reconnects with capped backoff unless the room was closed or refused.
 */
package app.zalritia.data

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * One project's live connection.
 *
 * The server is authoritative; this keeps a local shadow of the document
 * ([doc], node -> key -> value) and lets the optimistic writes that haven't
 * been acknowledged yet ride on top of it.
 */
class Room(private val api: Api, val project: String, private val tab: String, private val ids: BatchIds) {

  /**
   * Holds only server-acknowledged values; seq is the highest commit applied and is sent in the
   * hello message.
   */
  private val doc = HashMap<String, HashMap<String, JsonElement>>()
  private var seq = 0

  private var ws: WebSocket? = null
  /**
   * waiting holds batches with no id yet; inflight maps a sent batch id to its ops in send order,
   * and get and keys depend on that order.
   */
  private val waiting = ArrayDeque<List<Op>>()
  private val inflight = LinkedHashMap<Int, List<Op>>()

  private val _version = MutableStateFlow(0)
  /** Bumps whenever the local document moves. */
  val version: StateFlow<Int> = _version

  private val _link = MutableStateFlow(Link.Connecting)
  val link: StateFlow<Link> = _link

  /** Who else is here right now, and where they are looking. */
  private val _here = MutableStateFlow<Map<String, Here>>(emptyMap())
  val here: StateFlow<Map<String, Here>> = _here

  /** A pet update, or null. */
  private val _pet = MutableStateFlow<PetNews?>(null)
  val pet: StateFlow<PetNews?> = _pet

  private val _role = MutableStateFlow<String?>(null)
  val role: StateFlow<String?> = _role

  private val _gone = MutableStateFlow<String?>(null)
  /** Set when the server refuses the sync outright. */
  val gone: StateFlow<String?> = _gone

  private val _caughtUp = MutableStateFlow(false)
  val caughtUp: StateFlow<Boolean> = _caughtUp

  /**
   * closed stops every reconnect path, and retries sets the next backoff delay until a socket
   * opens.
   */
  private var closed = false
  private var retries = 0
  /** Changes made before the catch-up arrives wait in line behind it. */
  private var ready = false

  @Synchronized fun open() { closed = false; connect() }
  /**
   * Clearing ws makes the later close callback from this socket fail the identity check in lost,
   * so it triggers no reconnect.
   */
  @Synchronized fun close() { closed = true; ws?.close(1000, "closed"); ws = null }

  /** The current value of one node key, optimistic writes included. */
  @Synchronized
  fun get(node: String, key: String): JsonElement? {
    // Overrides, oldest to newest, so a pending write shadows what was acknowledged.
    var v: JsonElement? = doc[node]?.get(key)
    // Keeps a pending delete (value null) apart from no override at all; without it a pending
    // delete would fall back to the acknowledged value.
    var hit = false
    // Inflight comes before waiting, so the last match wins: if doc has 1, inflight sets 2 and
    // waiting sets 3, the result is 3.
    for (ops in inflight.values + waiting) for (op in ops) if (op.node == node && op.key == key) {
      v = op.value; hit = true
    }
    return if (hit) v else doc[node]?.get(key)
  }

  @Synchronized
  fun keys(node: String): Set<String> {
    val out = doc[node]?.keys?.toMutableSet() ?: mutableSetOf()
    for (ops in inflight.values + waiting) for (op in ops) if (op.node == node) {
      // A null value is a pending delete, and a later set in the same replay adds the key back.
      if (op.value == null) out.remove(op.key) else out += op.key
    }
    return out
  }

  /**
   * Make a change: it shows on top of the local shadow at once, and is
   * queued for the server as one batch.
   */
  @Synchronized
  fun change(ops: List<Op>) {
    // Bumping before flush lets readers see the change at once; flush sends nothing until ready,
    // so the batch may stay queued.
    if (ops.isEmpty()) return
    waiting.addLast(ops)
    bump()
    flush()
  }

  /** Where our eyes and our attention are, shown to the others in the room. */
  fun presence(stage: String) {
    // Presence skips the queue and is silently dropped while there is no socket.
    send(buildJsonObject {
      put("t", "presence")
      put("p", buildJsonObject { put("stage", stage) })
    })
  }

  // ─── wire ────────────────────────────────────────────────────────────────

  // Holds the lock until ws is set, so callbacks from a quick server wait for it (lost and onDown
  // take the same lock).
  @Synchronized
  private fun connect() {
    if (closed) return
    _link.value = Link.Connecting
    // Changes made while reconnecting wait in waiting until the next catch-up.
    ready = false
    val url = api.wsUrl("/api/projects/$project/sync", mapOf("tab" to tab))
    ws = api.http.newWebSocket(api.request(url).build(), object : WebSocketListener() {
      override fun onOpen(webSocket: WebSocket, response: Response) {
        retries = 0
        webSocket.send(buildJsonObject { put("t", "hello"); put("seq", seq) }.toString())
      }
      override fun onMessage(webSocket: WebSocket, text: String) {
        // Messages from a socket that has since been replaced are ignored.
        synchronized(this@Room) { if (webSocket === ws) onDown(text) }
      }
      // Answering the server's close is what lets onClosed see its code.
      override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null) }
      override fun onClosed(webSocket: WebSocket, code: Int, reason: String) = lost(webSocket, code)
      override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) =
        lost(webSocket, response?.code ?: 0)
    })
  }

  @Synchronized
  private fun lost(socket: WebSocket, code: Int) {
    if (socket !== ws) return
    ws = null
    ready = false
    _link.value = Link.Offline
    // The server refused the sync; reconnecting would not change its answer.
    if (code == 403 || code == 404 || code == 4003 || code == 4004) {
      // Setting closed also stops the backoff thread from reconnecting.
      closed = true
      _gone.value = "This project can't be opened any more."
      return
    }
    if (closed) return
    // Capped exponential backoff.
    val wait = minOf(30_000L, 500L shl retries)
    // retries stops at 10, so the waits are 500, 1000, 2000 ms and so on, and from the seventh try
    // they hold at 30000 ms, since 500 shl 6 is 32000.
    retries = minOf(retries + 1, 10)
    // The thread reconnects only if the room is still open and no other socket has been created
    // meanwhile, checked under the room's lock.
    Thread { Thread.sleep(wait); synchronized(this@Room) { if (!closed && ws == null) connect() } }.start()
  }

  @Synchronized
  private fun onDown(raw: String) {
    // A message that doesn't parse as a JSON object is dropped.
    val m = runCatching { Json.parse(raw).jsonObject }.getOrNull() ?: return
    when (m["t"]?.jsonPrimitive?.content) {
      "catchup" -> {
        val snap = m["snapshot"] as? JsonObject
        if (snap != null) {
          // A snapshot replaces the whole shadow and resets seq.
          doc.clear()
          val nodes = snap["nodes"]?.jsonObject ?: JsonObject(emptyMap())
          for ((node, kv) in nodes) doc[node] = HashMap(kv.jsonObject)
          seq = snap["seq"]?.jsonPrimitive?.int ?: 0
        } else {
          // No snapshot: the commits replay the difference, applied as if live,
          // so echoes of our own earlier batches leave [inflight].
          for (c in m["commits"]?.jsonArray ?: JsonArray(emptyList())) applyCommit(c.jsonObject)
        }
        val acked = m["acked"]?.jsonPrimitive?.intOrNull ?: 0
        // Every batch with an id up to acked is settled, so it stops shadowing doc.
        inflight.keys.filter { it <= acked }.forEach { inflight.remove(it) }
        // Passes the first id past the acknowledged ones; for example, acked 7 gives 8.
        ids.atLeast(project, acked + 1)
        ready = true
        _link.value = Link.Online
        _caughtUp.value = true
        // Resend everything we never learned the fate of.
        for ((id, ops) in inflight) sendBatch(id, ops)
        // Inflight batches are resent first, then the waiting ones get ids, so the server sees
        // them in their original order.
        flush()
        bump()
      }
      "commit" -> { applyCommit(m); bump() }
      "presence" -> {
        val client = m["client"]?.jsonPrimitive?.content ?: return
        val p = m["p"] as? JsonObject
        // Each client keeps one entry, replaced on every update.
        _here.value = _here.value + (client to Here(
          client = client,
          user = m["user"]?.jsonPrimitive?.content ?: "",
          name = m["name"]?.jsonPrimitive?.content ?: "",
          stage = (p?.get("stage") as? JsonPrimitive)?.content,
          selection = ((p?.get("selection") as? JsonArray)?.mapNotNull { (it as? JsonPrimitive)?.content }) ?: emptyList(),
        ))
      }
      "left" -> m["client"]?.jsonPrimitive?.content?.let { _here.value = _here.value - it }
      "welcome" -> _role.value = m["role"]?.jsonPrimitive?.content
      "acked" -> {
        val upTo = m["upTo"]?.jsonPrimitive?.intOrNull ?: 0
        // Acknowledgement is cumulative: with inflight ids 3 to 6 and upTo 5, only 6 stays.
        inflight.keys.filter { it <= upTo }.forEach { inflight.remove(it) }
        bump()
      }
      "reject" -> {
        val id = m["batch"]?.jsonPrimitive?.intOrNull
        // Dropping a rejected batch makes its optimistic values vanish; bump runs only if the
        // batch was present.
        if (id != null && inflight.remove(id) != null) bump()
      }
      // The pet's news.
      "pet" -> _pet.value = PetNews(
        role = m["role"]?.jsonPrimitive?.content ?: "juno",
        state = m["state"]?.jsonPrimitive?.content ?: "done",
        line = m["line"]?.jsonPrimitive?.content ?: "",
      )
    }
  }

  private fun applyCommit(c: JsonObject) {
    val s = c["seq"]?.jsonPrimitive?.int ?: return
    // Skipping commits at or below seq makes replayed or duplicate commits harmless.
    if (s <= seq) return // already have it
    for (o in c["ops"]?.jsonArray ?: JsonArray(emptyList())) {
      val op = o.jsonObject
      val node = op["node"]?.jsonPrimitive?.content ?: continue
      val key = op["key"]?.jsonPrimitive?.content ?: continue
      val value = op["value"]
      // An op with no value field deletes the key.
      if (value == null) {
        doc[node]?.remove(key)
        // Empty nodes are removed so that doc holds no empty maps.
        if (doc[node]?.isEmpty() == true) doc.remove(node)
      } else {
        doc.getOrPut(node) { HashMap() }[key] = value
      }
    }
    seq = s
    // An echo of our own batch carries its id, so the optimistic copy stops
    // shadowing the real one.
    val client = c["client"]?.jsonPrimitive?.content
    // Only a client id ending in "." plus this tab counts as our own echo.
    if (client != null && client.endsWith(".$tab")) {
      c["batch"]?.jsonPrimitive?.intOrNull?.let { inflight.remove(it) }
    }
  }

  private fun flush() {
    // Nothing is sent before catch-up or without a socket, and the batches stay in waiting.
    if (!ready || ws == null) return
    while (waiting.isNotEmpty()) {
      val ops = waiting.removeFirst()
      // Ids are assigned at send time, so they rise in queue order.
      val id = ids.next(project)
      inflight[id] = ops
      sendBatch(id, ops)
    }
  }

  private fun sendBatch(id: Int, ops: List<Op>) = send(buildJsonObject {
    put("t", "batch")
    put("id", id)
    put("ops", JsonArray(ops.map {
      buildJsonObject {
        put("node", it.node); put("key", it.key)
        // A null value leaves out "value" (a delete); anything else, JsonNull (an explicit null)
        // included, is sent as is.
        if (it.value != null) put("value", it.value)
      }
    }))
  })

  /**
   * With no socket the message is lost; only batches stay recorded for resending.
   */
  private fun send(m: JsonObject) { ws?.send(m.toString()) }

  /**
   * Observers only learn that something moved and must read again through get or keys.
   */
  private fun bump() { _version.value = _version.value + 1 }
}
