/*
 * Stand-in for the app's server, which can't be had here: a small working replacement on
 * OkHttp's MockWebServer. It keeps users, sessions, teams, folders, projects, invites and each
 * project's room in memory, seeded from seed.json, and serves what data/Api.kt, data/Room.kt and
 * ZalritiaApp.kt call: the auth endpoints with the session cookie, the JSON endpoints, plain
 * thumbnails and the room sync WebSocket at /api/projects/:id/sync.
 */
package app.zalritia.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import java.util.zip.CRC32
import java.util.zip.Deflater

class StubServer(private val seedFile: File = File(System.getProperty("zalritia.seed", "stubs/app/zalritia/stub/seed.json"))) {
    class User(val id: String, var name: String, val email: String, val password: String)
    class Team(val id: String, val name: String, val members: MutableMap<String, String>)
    class Folder(val id: String, val name: String, val owner: String)
    class Project(val id: String, var name: String, val team: String, val folderId: String?, val created: Long,
                  var updated: Long, val members: MutableMap<String, String>, val room: Room)
    class Invite(val id: String, val target: String, val email: String, val from: String, val role: String)

    /** One project's document: node -> key -> value, the commit log and each client's last batch. */
    class Room {
        val nodes = LinkedHashMap<String, LinkedHashMap<String, JsonElement>>()
        val commits = ArrayList<JsonObject>()
        val acked = HashMap<String, Int>()
        val sockets = LinkedHashMap<WebSocket, Pair<String, User>>()
        val seq get() = commits.size
    }

    val lock = Any()
    val users = LinkedHashMap<String, User>()
    val sessions = HashMap<String, String>()
    val teams = LinkedHashMap<String, Team>()
    val folders = ArrayList<Folder>()
    val projects = LinkedHashMap<String, Project>()
    val invites = ArrayList<Invite>()
    val teamInvites = ArrayList<Invite>()
    /** Every sign-in link the server would have mailed, newest last. */
    val mailedLinks = ArrayList<String>()
    /** The path of every request served, in order. */
    val served: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())
    /** While set, every HTTP call under /api/projects answers 500. */
    @Volatile var failProjects = false

    private val server = MockWebServer()
    val url: String get() = server.url("/").toString().trimEnd('/')

    fun start(port: Int = 0): StubServer {
        reset()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                served += request.requestUrl!!.encodedPath
                return runCatching { synchronized(lock) { route(request) } }
                    .getOrElse { json(500, buildJsonObject { put("error", it.toString()) }) }
            }
        }
        server.start(port)
        return this
    }

    fun shutdown() = server.shutdown()

    /** Cuts every sync connection to [project], as a server going away would. */
    fun drop(project: String) = synchronized(lock) { projects[project]?.room?.sockets?.keys?.toList() }?.forEach { it.close(1001, "going away") }

    /** Back to the seed: all state in memory is replaced. */
    fun reset() = synchronized(lock) {
        users.clear(); sessions.clear(); teams.clear(); folders.clear(); projects.clear()
        invites.clear(); teamInvites.clear(); mailedLinks.clear(); served.clear(); failProjects = false
        val seed = Json.parseToJsonElement(seedFile.readText()).jsonObject
        for (u in seed.arr("users")) users[u.str("id")!!] = User(u.str("id")!!, u.str("name")!!, u.str("email")!!, u.str("password")!!)
        for (t in seed.arr("teams")) teams[t.str("id")!!] = Team(t.str("id")!!, t.str("name")!!, t.roles("members"))
        for (f in seed.arr("folders")) folders += Folder(f.str("id")!!, f.str("name")!!, f.str("owner")!!)
        var time = 1_700_000_000_000L
        for (p in seed.arr("projects")) {
            val room = Room()
            room.nodes["v3"] = linkedMapOf("name" to JsonPrimitive(p.str("name")!!), "at" to JsonPrimitive(p.str("at") ?: "brief"))
            for (c in p.arr("comments")) room.nodes.getOrPut("v3~comments") { LinkedHashMap() }[c.str("id")!!] = c
            time += 3_600_000
            projects[p.str("id")!!] = Project(p.str("id")!!, p.str("name")!!, p.str("team")!!, p.str("folderId"), time, time, p.roles("members"), room)
        }
        for (i in seed.arr("invites")) invites += Invite(i.str("id")!!, i.str("project")!!, i.str("email")!!, i.str("from")!!, i.str("role")!!)
        for (i in seed.arr("teamInvites")) teamInvites += Invite(i.str("id")!!, i.str("team")!!, i.str("email")!!, i.str("from")!!, i.str("role")!!)
    }

    /** Signs a user in as the server would and gives the Set-Cookie pair. */
    fun sessionFor(userId: String): String {
        val token = UUID.randomUUID().toString().replace("-", "")
        sessions[token] = userId
        // The cookie value here is the bare token. better-auth signs its session cookie, so a real
        // value also carries a signature.
        return "$COOKIE=$token"
    }

    // ─── HTTP ───────────────────────────────────────────────────────────────

    private fun route(r: RecordedRequest): MockResponse {
        val url = r.requestUrl!!
        val path = url.encodedPath
        val seg = url.pathSegments
        val body = r.body.readUtf8().takeIf { it.isNotBlank() }?.let { Json.parseToJsonElement(it).jsonObject } ?: JsonObject(emptyMap())
        if (seg.firstOrNull() == "thumbs") return MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(thumb(seg[1])))
        when (path) {
            "/api/auth/sign-in/email" -> {
                val u = users.values.firstOrNull { it.email.equals(body.str("email"), true) }
                // Passwords are kept and compared as plain text here, whereas better-auth stores
                // and checks a hash.
                if (u == null || u.password != body.str("password")) return json(401, err("Invalid email or password"))
                return signedIn(u)
            }
            "/api/auth/sign-up/email" -> {
                val email = body.str("email") ?: return json(400, err("Email is required"))
                if (users.values.any { it.email.equals(email, true) }) return json(422, err("User already exists"))
                if ((body.str("password") ?: "").length < 8) return json(400, err("Password too short"))
                val u = User("u-" + UUID.randomUUID().toString().take(8), body.str("name") ?: email, email, body.str("password")!!)
                users[u.id] = u
                teams["t-" + u.id] = Team("t-" + u.id, "${u.name}'s space", mutableMapOf(u.id to "owner"))
                return signedIn(u)
            }
            "/api/auth/sign-in/magic-link" -> {
                val u = users.values.firstOrNull { it.email.equals(body.str("email"), true) }
                if (u != null) {
                    val back = body.str("callbackURL") ?: "zalritia://auth"
                    // No mail goes out here: the link is only recorded and printed, and it carries
                    // the session cookie straight to the callback. better-auth's magic-link plugin
                    // instead mails a token link to its verify endpoint, which sets the cookie.
                    val link = back + (if ('?' in back) "&" else "?") + "cookie=" + URLEncoder.encode(sessionFor(u.id), "UTF-8")
                    mailedLinks += link
                    println("[stub] sign-in link for ${u.email}: $link")
                }
                return json(200, buildJsonObject { put("status", true) })
            }
        }
        val me = session(r)
        if (path == "/api/auth/get-session") {
            return if (me == null) json(200, JsonNull).addHeader("Set-Cookie", "$COOKIE=; Path=/; Max-Age=0")
            else json(200, buildJsonObject { put("user", userJson(me)) })
        }
        if (path == "/api/auth/sign-out") {
            r.getHeader("Cookie")?.let { sessions.remove(it.substringAfter("$COOKIE=").substringBefore(';')) }
            return json(200, buildJsonObject { put("success", true) }).addHeader("Set-Cookie", "$COOKIE=; Path=/; Max-Age=0")
        }
        me ?: return json(401, err("Sign in first"))
        if (failProjects && path.startsWith("/api/projects")) return json(500, err("The projects are unavailable"))
        if (seg.size >= 3 && seg[0] == "api" && seg[1] == "projects" && seg.getOrNull(3) == "sync") return sync(seg[2], me, url.queryParameter("tab") ?: "tab")
        return when {
            path == "/api/me" -> json(200, buildJsonObject { put("user", userJson(me)) })
            path == "/api/teams" -> json(200, obj("teams", teams.values.filter { me.id in it.members }.map { t ->
                buildJsonObject { put("id", t.id); put("name", t.name); put("role", t.members[me.id]); put("members", t.members.size) }
            }))
            path == "/api/projects" -> {
                val team = url.queryParameter("team") ?: home(me)
                if (teams[team]?.members?.containsKey(me.id) != true) return json(403, err("Not in that team"))
                val mine = projects.values.filter { me.id in it.members }
                val inTeams = teams.values.filter { me.id in it.members }.map { it.id }.toSet()
                json(200, obj("projects", mine.filter { it.team == team || (team == home(me) && it.team !in inTeams) }.map { card(it, me) }))
            }
            path == "/api/folders" -> json(200, obj("folders", folders.filter { it.owner == me.id }.map {
                buildJsonObject { put("id", it.id); put("name", it.name) }
            }))
            path == "/api/invites" -> json(200, obj("invites", invites.filter { it.email.equals(me.email, true) }.map { i ->
                buildJsonObject {
                    put("id", i.id); put("projectId", i.target); put("name", projects[i.target]?.name)
                    put("fromName", users[i.from]?.name); put("fromEmail", users[i.from]?.email); put("role", i.role)
                }
            }))
            path == "/api/team-invites" -> json(200, obj("invites", teamInvites.filter { it.email.equals(me.email, true) }.map { i ->
                buildJsonObject {
                    put("id", i.id); put("name", teams[i.target]?.name)
                    put("fromName", users[i.from]?.name); put("fromEmail", users[i.from]?.email); put("role", i.role)
                }
            }))
            seg.size == 4 && seg[1] == "invites" -> answer(invites, seg[2], seg[3], me) { i -> projects[i.target]?.members?.put(me.id, i.role); JsonObject(emptyMap()) }
            seg.size == 4 && seg[1] == "team-invites" -> answer(teamInvites, seg[2], seg[3], me) { i ->
                teams[i.target]?.members?.put(me.id, i.role)
                buildJsonObject { put("team", buildJsonObject { put("id", i.target) }) }
            }
            seg.size >= 4 && seg[1] == "projects" -> members(projects[seg[2]] ?: return json(404, err("No such project")), seg, r.method!!, body, me)
            else -> json(404, err("Not found: $path"))
        }
    }

    private fun members(p: Project, seg: List<String>, method: String, body: JsonObject, me: User): MockResponse {
        val mine = p.members[me.id] ?: return json(403, err("Not on this project"))
        val owner = mine == "owner"
        return when {
            seg[3] == "members" && seg.size == 4 -> json(200, obj("members", p.members.mapNotNull { (id, role) ->
                users[id]?.let { u -> buildJsonObject { put("id", u.id); put("name", u.name); put("email", u.email); put("role", role) } }
            }))
            seg[3] == "members" && !owner -> json(403, err("Only the owner can change members"))
            seg[3] == "members" && method == "PATCH" -> {
                val role = body.str("role") ?: return json(400, err("role is required"))
                if (seg[4] !in p.members) return json(404, err("Not a member"))
                p.members[seg[4]] = role; json(200, JsonObject(emptyMap()))
            }
            seg[3] == "members" && method == "DELETE" -> {
                if (p.members.remove(seg[4]) == null) json(404, err("Not a member")) else json(200, JsonObject(emptyMap()))
            }
            seg[3] == "invites" && !owner -> json(403, err("Only the owner sees invites"))
            seg[3] == "invites" && method == "POST" -> {
                val email = body.str("email") ?: return json(400, err("email is required"))
                invites += Invite("i-" + UUID.randomUUID().toString().take(8), p.id, email, me.id, body.str("role") ?: "editor")
                json(200, JsonObject(emptyMap()))
            }
            seg[3] == "invites" -> json(200, obj("invites", invites.filter { it.target == p.id }.map {
                buildJsonObject { put("email", it.email); put("role", it.role) }
            }))
            else -> json(404, err("Not found"))
        }
    }

    private fun answer(list: MutableList<Invite>, id: String, verb: String, me: User, accept: (Invite) -> JsonObject): MockResponse {
        val i = list.firstOrNull { it.id == id && it.email.equals(me.email, true) } ?: return json(404, err("No such invite"))
        list.remove(i)
        return json(200, if (verb == "accept") accept(i) else JsonObject(emptyMap()))
    }

    // ─── room sync ──────────────────────────────────────────────────────────

    private fun sync(id: String, me: User, tab: String): MockResponse {
        val p = projects[id]
        val role = p?.members?.get(me.id)
        val client = "${me.id}.$tab"
        return MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) {
                // A project that isn't there is gone (4004); one the user isn't on is refused (4003).
                if (p == null) { webSocket.close(4004, "gone"); return }
                if (role == null) { webSocket.close(4003, "refused"); return }
                synchronized(lock) { p.room.sockets[webSocket] = client to me }
                webSocket.send(buildJsonObject { put("t", "welcome"); put("role", role) }.toString())
            }

            override fun onMessage(webSocket: WebSocket, text: String) = synchronized(lock) {
                val room = p?.room ?: return
                val m = Json.parseToJsonElement(text).jsonObject
                when (m.str("t")) {
                    "hello" -> catchUp(room, webSocket, client, m["seq"]?.jsonPrimitive?.intOrNull ?: 0)
                    "batch" -> batch(p, webSocket, client, p.members[me.id], m)
                    "presence" -> {
                        val out = buildJsonObject { put("t", "presence"); put("client", client); put("user", me.id); put("name", me.name); put("p", m["p"] ?: JsonObject(emptyMap())) }.toString()
                        room.sockets.keys.filter { it !== webSocket }.forEach { it.send(out) }
                    }
                }
            }

            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { webSocket.close(1000, null); left(webSocket) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = left(webSocket)

            private fun left(webSocket: WebSocket) = synchronized(lock) {
                val room = p?.room ?: return
                val (c, _) = room.sockets.remove(webSocket) ?: return
                val out = buildJsonObject { put("t", "left"); put("client", c) }.toString()
                room.sockets.keys.forEach { it.send(out) }
            }
        })
    }

    /** A client that knows nothing gets a snapshot; one that has seq gets the commits after it. */
    private fun catchUp(room: Room, ws: WebSocket, client: String, since: Int) {
        ws.send(buildJsonObject {
            put("t", "catchup")
            if (since <= 0 || since > room.seq) put("snapshot", buildJsonObject {
                put("nodes", JsonObject(room.nodes.mapValues { JsonObject(it.value) }))
                put("seq", room.seq)
            }) else put("commits", JsonArray(room.commits.drop(since)))
            put("acked", room.acked[client] ?: 0)
        }.toString())
    }

    /** Viewers may only comment; any other write is rejected. A batch seen before is acked again. */
    private fun batch(p: Project, ws: WebSocket, client: String, role: String?, m: JsonObject) {
        val room = p.room
        val id = m["id"]?.jsonPrimitive?.intOrNull ?: return
        val ops = m["ops"]?.jsonArray ?: JsonArray(emptyList())
        if (id <= (room.acked[client] ?: 0)) { ws.send(acked(id)); return }
        if (role == null || (role == "viewer" && ops.any { it.jsonObject.str("node") != "v3~comments" })) {
            ws.send(buildJsonObject { put("t", "reject"); put("batch", id) }.toString()); return
        }
        for (o in ops) {
            val op = o.jsonObject
            val node = op.str("node") ?: continue
            val key = op.str("key") ?: continue
            val value = op["value"]
            if (value == null) room.nodes[node]?.remove(key) else room.nodes.getOrPut(node) { LinkedHashMap() }[key] = value
            if (node == "v3" && key == "name") (value as? JsonPrimitive)?.contentOrNull?.let { p.name = it }
        }
        p.updated = System.currentTimeMillis()
        val commit = buildJsonObject { put("t", "commit"); put("seq", room.seq + 1); put("ops", ops); put("client", client); put("batch", id) }
        room.commits += commit
        room.acked[client] = id
        room.sockets.keys.forEach { it.send(commit.toString()) }
        ws.send(acked(id))
    }

    private fun acked(upTo: Int) = buildJsonObject { put("t", "acked"); put("upTo", upTo) }.toString()

    // ─── helpers ────────────────────────────────────────────────────────────

    private fun session(r: RecordedRequest): User? {
        val token = r.getHeader("Cookie")?.split(';')?.map { it.trim() }
            ?.firstOrNull { it.startsWith("$COOKIE=") }?.substringAfter('=') ?: return null
        return sessions[token]?.let { users[it] }
    }

    private fun signedIn(u: User) = json(200, buildJsonObject { put("user", userJson(u)) })
        .addHeader("Set-Cookie", sessionFor(u.id) + "; Path=/; HttpOnly; SameSite=Lax")

    private fun home(me: User) = teams.values.first { it.members[me.id] == "owner" }.id

    private fun card(p: Project, me: User) = buildJsonObject {
        put("id", p.id); put("name", p.name); put("role", p.members[me.id]); put("folderId", p.folderId)
        put("createdAt", p.created); put("updatedAt", p.updated)
        put("members", buildJsonArray {
            p.members.forEach { (id, role) -> users[id]?.let { u -> add(buildJsonObject { put("id", u.id); put("name", u.name); put("role", role) }) } }
        })
        put("v3", buildJsonObject {
            put("at", (p.room.nodes["v3"]?.get("at") as? JsonPrimitive)?.contentOrNull ?: "brief")
            put("thumb", "/thumbs/${p.id}.png")
        })
    }

    private fun userJson(u: User) = buildJsonObject { put("id", u.id); put("name", u.name); put("email", u.email) }
    private fun err(msg: String) = buildJsonObject { put("error", msg) }
    private fun obj(key: String, list: List<JsonElement>) = buildJsonObject { put(key, JsonArray(list)) }
    private fun json(code: Int, body: JsonElement) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body.toString())

    private fun JsonObject.str(k: String) = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonElement.str(k: String) = jsonObject.str(k)
    private fun JsonObject.arr(k: String) = this[k]?.jsonArray?.map { it.jsonObject } ?: emptyList()
    private fun JsonObject.roles(k: String) = (this[k]?.jsonObject ?: JsonObject(emptyMap())).mapValues { it.value.jsonPrimitive.content }.toMutableMap()

    /** The one colour of the thumbnail served under this file name, taken from the project id. */
    fun thumbColour(name: String) = (name.hashCode() and 0x7f7f7f) or 0x404040

    /** A plain 64×48 thumbnail in its one colour. */
    private fun thumb(name: String): ByteArray {
        val rgb = thumbColour(name)
        val row = ByteArray(1 + 64 * 3).also { r -> for (x in 0 until 64) { r[1 + x * 3] = (rgb shr 16).toByte(); r[2 + x * 3] = (rgb shr 8).toByte(); r[3 + x * 3] = rgb.toByte() } }
        val raw = ByteArrayOutputStream().apply { repeat(48) { write(row) } }.toByteArray()
        val z = Deflater().run { setInput(raw); finish(); val b = ByteArray(raw.size + 64); val n = deflate(b); b.copyOf(n) }
        val out = ByteArrayOutputStream()
        fun chunk(type: String, data: ByteArray) {
            out.write(java.nio.ByteBuffer.allocate(4).putInt(data.size).array())
            val td = type.toByteArray() + data
            out.write(td)
            out.write(java.nio.ByteBuffer.allocate(4).putInt(CRC32().apply { update(td) }.value.toInt()).array())
        }
        out.write(byteArrayOf(-119, 80, 78, 71, 13, 10, 26, 10))
        chunk("IHDR", java.nio.ByteBuffer.allocate(13).putInt(64).putInt(48).put(8).put(2).put(0).put(0).put(0).array())
        chunk("IDAT", z)
        chunk("IEND", ByteArray(0))
        return out.toByteArray()
    }

    companion object {
        const val COOKIE = "better-auth.session_token"
        private var running: StubServer? = null

        /** One server per class loader, with the app's setting pointed at it before the app reads it. */
        @Synchronized @JvmStatic fun shared(): StubServer = running?.also { it.reset() }
            ?: StubServer().start().also { running = it; System.setProperty("zalritia.api", it.url) }

        /** Runs the stub on its own: `port` (default 8787) from the first argument. */
        @JvmStatic fun main(args: Array<String>) {
            val s = StubServer().start(args.firstOrNull()?.toInt() ?: 8787)
            println("[stub] serving on ${s.url}")
        }
    }
}
