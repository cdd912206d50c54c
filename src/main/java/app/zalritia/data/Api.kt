package app.zalritia.data

import android.content.Context
import android.content.SharedPreferences
import app.zalritia.BuildConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.random.Random

class Api(context: Context) {
    val base: String = BuildConfig.API.trimEnd('/')
    /** The website origin. */
    val web: String = BuildConfig.WEB.trimEnd('/')
    val devUser: String? = BuildConfig.DEV_USER.takeIf { it.isNotBlank() }

    private val prefs: SharedPreferences =
        context.getSharedPreferences("zalritia", Context.MODE_PRIVATE)

    /** This install's tab identifier, generated once and persisted. */
    val tab: String by lazy {
        prefs.getString("tab", null) ?: run {
            val chars = "abcdefghijklmnopqrstuvwxyz0123456789"
            val id = "android" + (1..12).map { chars[Random.nextInt(chars.length)] }.joinToString("")
            prefs.edit().putString("tab", id).apply()
            id
        }
    }

    // Per-project batch counter, starting at 1.
    val batchIds: BatchIds = object : BatchIds {
        override fun next(project: String): Int = synchronized(this) {
            val current = prefs.getInt("batch.$project", 1)
            prefs.edit().putInt("batch.$project", current + 1).apply()
            current
        }

        override fun atLeast(project: String, n: Int) = synchronized(this) {
            if (prefs.getInt("batch.$project", 1) < n) {
                prefs.edit().putInt("batch.$project", n).apply()
            }
            Unit
        }
    }

    // Auth. The session cookie is kept verbatim and resent on every call.
    var cookie: String?
        get() = prefs.getString("cookie", null)
        private set(v) {
            prefs.edit().apply { if (v == null) remove("cookie") else putString("cookie", v) }.apply()
        }

    val signedIn: Boolean get() = devUser != null || cookie != null

    /** The workspace we opened, persisted unless consent was declined. */
    var workspace: String?
        get() = prefs.getString("workspace", null)
        set(v) {
            prefs.edit().apply {
                if (v == null || consent == "declined") remove("workspace") else putString("workspace", v)
            }.apply()
        }

    /** The stored consent answer. Declining also forgets the workspace. */
    var consent: String?
        get() = prefs.getString("consent", null)
        set(v) {
            prefs.edit().apply {
                if (v == null) remove("consent") else putString("consent", v)
                if (v == "declined") remove("workspace")
            }.apply()
        }

    /** Resolve server-relative URLs against the API origin. data: already resolves. */
    fun abs(path: String?): String? = when {
        path.isNullOrBlank() -> null
        path.startsWith("http") || path.startsWith("data:") -> path
        path.startsWith("/") -> base + path
        else -> null
    }

    fun url(path: String, query: Map<String, String> = emptyMap()): String {
        val b = (base + path).toHttpUrl().newBuilder()
        query.forEach { (k, v) -> b.addQueryParameter(k, v) }
        if (devUser != null) b.addQueryParameter("dev-user", devUser)
        return b.build().toString()
    }

    /** ws(s)://base + path, scheme swapped. */
    fun wsUrl(path: String, query: Map<String, String>): String =
        url(path, query).replaceFirst("http", "ws")

    /** The website URL. */
    fun webUrl(path: String, query: Map<String, String> = emptyMap()): String {
        val b = (web + path).toHttpUrl().newBuilder()
        query.forEach { (k, v) -> b.addQueryParameter(k, v) }
        if (devUser != null) b.addQueryParameter("dev-user", devUser)
        return b.build().toString()
    }

    /** Attach the session cookie to a request we build ourselves. */
    fun request(url: String): Request.Builder =
        Request.Builder().url(url).also { b -> cookie?.let { b.header("Cookie", it) } }

    suspend fun get(path: String, query: Map<String, String> = emptyMap()): JsonElement =
        call(request(url(path, query)).get().build())

    suspend fun send(method: String, path: String, body: JsonElement? = null): JsonElement {
        val rb = (body?.toString() ?: "").toRequestBody("application/json".toMediaType())
        val req = request(url(path))
            .method(method, if (method == "DELETE" && body == null) null else rb)
            .header("Origin", base)
            .build()
        return call(req)
    }

    suspend fun post(path: String, body: JsonElement? = null) = send("POST", path, body)

    suspend fun upload(path: String, bytes: ByteArray, type: String, headers: Map<String, String> = emptyMap()): JsonElement {
        val b = request(url(path))
            .post(bytes.toRequestBody(type.toMediaType()))
            .header("Origin", base)
        headers.forEach { (k, v) -> b.header(k, v) }
        return call(b.build())
    }

    private suspend fun call(r: Request): JsonElement = withContext(Dispatchers.IO) {
        http.newCall(r).execute().use { res -> read(res) }
    }

    private fun read(res: Response): JsonElement {
        keepCookie(res)
        val text = res.body?.string().orEmpty()
        val body = runCatching { Json.parse(text) }.getOrNull()
        if (!res.isSuccessful) {
            val msg = (body as? JsonObject)?.get("error")?.let { (it as? JsonPrimitive)?.content }
                ?: ((body as? JsonObject)?.get("message") as? JsonPrimitive)?.content
                ?: "Something went wrong (${res.code})."
            throw ApiError(res.code, msg)
        }
        return body ?: JsonObject(emptyMap())
    }

    /** Pick up any session cookie a response sets, so sign-in survives. */
    private fun keepCookie(res: Response) {
        val sets = res.headers("Set-Cookie")
        for (set in sets) {
            val pair = set.substringBefore(';')
            val name = pair.substringBefore('=')
            if (name.endsWith("better-auth.session_token")) {
                // Max-Age=0 is a logout, which clears the cookie.
                cookie = if (pair.substringAfter('=').isBlank() || set.contains("Max-Age=0", true)) null else pair
            }
        }
    }

    /**
     * Capture a session cookie from a set-cookie header returned out-of-band, only through the
     * sign-in link this install asked for last (its state); any other link is ignored.
     */
    fun takeCookie(setCookie: String, state: String?) {
        if (state == null || state != prefs.getString("magic", null)) return
        prefs.edit().remove("magic").apply()
        val pair = setCookie.split(',', ';').map { it.trim() }
            .firstOrNull { it.substringBefore('=').endsWith("better-auth.session_token") }
        if (pair != null) cookie = pair
    }

    suspend fun signInWithPassword(email: String, password: String) {
        // BetterAuth takes a sign-in as a POST and answers with the session cookie.
        val req = Request.Builder().url(base + "/api/auth/sign-in/email")
            .post(Json.obj("email" to email, "password" to password).toString()
                .toRequestBody("application/json".toMediaType()))
            .header("Origin", base).build()
        call(req)
        if (cookie == null) throw ApiError(401, "That didn't sign you in. Check the email and password.")
    }

    suspend fun signUp(name: String, email: String, password: String) {
        val req = Request.Builder().url(base + "/api/auth/sign-up/email")
            .post(Json.obj("name" to name, "email" to email, "password" to password).toString()
                .toRequestBody("application/json".toMediaType()))
            .header("Origin", base).build()
        call(req)
        if (cookie == null) throw ApiError(401, "We couldn't make your account. Try again.")
    }

    /** Ask the server to email a sign-in link that calls back into the app at zalritia://auth. */
    suspend fun sendMagicLink(email: String) {
        val state = UUID.randomUUID().toString()
        prefs.edit().putString("magic", state).apply()
        val req = Request.Builder().url(base + "/api/auth/sign-in/magic-link")
            .post(Json.obj("email" to email, "callbackURL" to "zalritia://auth?state=$state").toString()
                .toRequestBody("application/json".toMediaType()))
            .header("Origin", base).build()
        call(req)
    }

    /**
     * Ask the server for the current session, so a response that clears the cookie signs us
     * out. Failures are ignored.
     */
    suspend fun refreshSession() {
        if (cookie == null) return
        runCatching { call(request("$base/api/auth/get-session").get().build()) }
    }

    /** Sign out on the server and forget locally; a failed call is ignored. */
    suspend fun signOut() {
        runCatching {
            call(
                request("$base/api/auth/sign-out")
                    .post(ByteArray(0).toRequestBody())
                    .header("Origin", base)
                    .build()
            )
        }
        cookie = null
    }

    val http = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .pingInterval(25, TimeUnit.SECONDS)
        .build()
}
