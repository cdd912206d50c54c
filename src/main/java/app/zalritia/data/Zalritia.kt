/*
 * Wraps the Api client with suspend calls to the server's JSON endpoints for the signed-in user,
 * projects, teams, folders, members and invites, turning replies into small data types with
 * defaults for missing fields. Most read calls catch any Throwable and return null or an empty
 * list, while projects, members and every write call let failures reach the caller. Rooms live in
 * a synchronized map with a use count, so each open needs a matching release, and the last release
 * closes the room.
 */
package app.zalritia.data

import android.content.Context

class Zalritia(context: Context) {
    val api = Api(context)

    // ── Types ──

    data class Me(val id: String, val name: String?, val email: String?)

    suspend fun me(): Me? = try {
        val me = api.get("/api/me")
        // The reply may nest the user under "user" or be the user object itself, so the whole
        // reply is the fallback.
        val u = me["user"] ?: me
        // Without an id there is no Me, and the result is null.
        u["id"]?.s?.let { Me(it, u["name"]?.s, u["email"]?.s) }
    } catch (_: Throwable) { null }

    /**
     * The default is read from api.workspace on each call; a null team sends no query parameter at
     * all.
     */
    suspend fun projects(team: String? = api.workspace): List<ProjectCard> {
        val query = if (team == null) emptyMap() else mapOf("team" to team)
        return api.get("/api/projects", query)["projects"].arr.map(ProjectCard::of)
    }

    data class Team(val id: String, val name: String, val role: String, val members: Int)

    suspend fun teams(): List<Team>? = try {
        api.get("/api/teams")["teams"].arr.map {
            // A missing member count becomes 1, and a present one is narrowed from Long with
            // toInt.
            Team(it["id"].s ?: "", it["name"].s ?: "Team", it["role"].s ?: "member",
                it["members"].l?.toInt() ?: 1)
        }
    } catch (_: Throwable) { null }  // null = couldn't load (distinct from "you're in none")

    data class TeamInvite(val id: String, val team: String, val from: String?, val role: String)

    suspend fun teamInvites(): List<TeamInvite> = try {
        api.get("/api/team-invites")["invites"].arr.map {
            TeamInvite(it["id"].s ?: "", it["name"].s ?: "A team",
                it["fromName"].s ?: it["fromEmail"].s, it["role"].s ?: "member")
        }
    } catch (_: Throwable) { emptyList() }

    /**
     * Returns the joined team's id, or null when the reply has no team or no id.
     */
    suspend fun joinTeam(id: String): String? =
        api.post("/api/team-invites/$id/accept")["team"]?.get("id")?.s

    suspend fun declineTeam(id: String) { api.post("/api/team-invites/$id/decline") }

    suspend fun folders(): List<Folder> = try {
        api.get("/api/folders")["folders"].arr.map {
            Folder(it["id"].s ?: "", it["name"].s ?: "Folder")
        }
    } catch (_: Throwable) { emptyList() }

    // Rooms are shared and ref-counted.
    private val rooms = HashMap<String, Pair<Room, Int>>()

    @Synchronized
    fun open(id: String): Room {
        // A room already open gets its count raised, for example from 1 to 2, and the same
        // instance is returned without calling open() again.
        rooms[id]?.let { rooms[id] = it.first to it.second + 1; return it.first }
        val r = Room(api, id, api.tab, api.batchIds)
        rooms[id] = r to 1
        // The room is put in the map before open() runs, both under the lock.
        r.open()
        return r
    }

    @Synchronized
    fun release(id: String) {
        val entry = rooms[id] ?: return
        val (r, n) = entry
        // With a count of 2 the room stays at 1; with 1 it is removed and closed. An unknown id
        // does nothing.
        if (n > 1) rooms[id] = r to n - 1 else { rooms.remove(id); r.close() }
    }

    // ── Members & invites ──

    suspend fun members(project: String): List<Person> =
        api.get("/api/projects/$project/members")["members"].arr.map(::personOf)

    suspend fun invites(project: String) = try {
        api.get("/api/projects/$project/invites")["invites"].arr.map {
            (it["email"].s ?: "") to (it["role"].s ?: "editor")
        }
    } catch (_: Throwable) { emptyList<Pair<String, String>>() }

    suspend fun invite(project: String, email: String, role: String) {
        api.post("/api/projects/$project/invites", Json.obj("email" to email, "role" to role))
    }

    suspend fun setRole(project: String, user: String, role: String) {
        api.send("PATCH", "/api/projects/$project/members/$user", Json.obj("role" to role))
    }

    suspend fun remove(project: String, user: String) {
        api.send("DELETE", "/api/projects/$project/members/$user")
    }

    // ── My invites (to join others' projects) ──

    data class Invite(val id: String, val project: String, val name: String,
                      val from: String?, val role: String)

    private var meNow: Me? = null

    suspend fun myInvites(): List<Invite> = try {
        api.get("/api/invites")["invites"].arr.map {
            Invite(it["id"].s ?: "", it["projectId"].s ?: "",
                it["name"].s ?: "A project", it["fromName"].s ?: it["fromEmail"].s,
                it["role"].s ?: "editor")
        }
    } catch (_: Throwable) { emptyList() }

    suspend fun accept(id: String) { api.post("/api/invites/$id/accept") }
    suspend fun decline(id: String) { api.post("/api/invites/$id/decline") }
    /**
     * Only a non-null result is cached, so after a null the next call asks the server again.
     */
    suspend fun meOnce(): Me? { meNow?.let { return it }; return me().also { meNow = it } }
}
