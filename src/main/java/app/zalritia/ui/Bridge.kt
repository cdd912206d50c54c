/*
 * Receives JavaScript calls from a WebView, parses their JSON on the calling thread into Screen,
 * Mirror and Spot values, and posts each result to its callback on the main thread.
 */
package app.zalritia.ui

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import app.zalritia.data.Json
import app.zalritia.data.Screen
import app.zalritia.data.arr
import app.zalritia.data.get
import app.zalritia.data.n
import app.zalritia.data.s

class Bridge(
    val onScreens: (List<Screen>) -> Unit,
    val onAt: (String) -> Unit,
    val onMirror: (Mirror) -> Unit,
    val onPlace: (Spot) -> Unit,
    val onThread: (String) -> Unit,
) {
    // JavaScript calls arrive off the main thread; callbacks are posted back to it.
    private val main = Handler(Looper.getMainLooper())

    @JavascriptInterface
    fun screens(json: String) {
        // Malformed JSON yields an empty list, so onScreens still fires; a missing key becomes ""
        // and a missing name "Screen".
        val list = runCatching {
            Json.parse(json).arr.map {
                Screen(it.get("key").s ?: "", it.get("name").s ?: "Screen")
            }
        }.getOrElse { emptyList() }
        main.post { onScreens(list) }
    }

    @JavascriptInterface
    fun at(key: String) { main.post { onAt(key) } }

    @JavascriptInterface
    fun mirror(json: String) {
        // A failed parse leaves obj null, yet onMirror is still posted, with fields read through
        // helpers that accept a null receiver.
        val obj = runCatching { Json.parse(json) }.getOrNull()
        main.post {
            onMirror(Mirror(
                who = obj.get("who").arr.mapNotNull { it.s },
                by = obj.get("by").s,
                screen = obj.get("screen").s,
            ))
        }
    }

    @JavascriptInterface
    fun place(json: String) {
        // Unlike mirror, bad JSON or a missing screen drops the call entirely; absent x or y
        // default to 0.0.
        val obj = runCatching { Json.parse(json) }.getOrNull() ?: return
        val screen = obj.get("screen").s ?: return
        main.post {
            onPlace(Spot(screen, obj.get("x").n ?: 0.0, obj.get("y").n ?: 0.0))
        }
    }

    @JavascriptInterface
    fun thread(id: String) { main.post { onThread(id) } }
}
