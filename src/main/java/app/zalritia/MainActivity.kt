package app.zalritia

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableStateOf
import app.zalritia.data.Zalritia
import app.zalritia.ui.App
import app.zalritia.ui.ZalritiaTheme

/** Eine Activity. Nimmt Links (zalritia://auth?state=…&cookie=…, zalritia://p/…, https://…/p/…) entgegen. */
class MainActivity : ComponentActivity() {

    // Ein geöffneter Link (client, seite) landet hier und wird von App verbraucht.
    private val opened = mutableStateOf<Pair<String, String?>?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        // Randlos.
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        val zalritia = (application as ZalritiaApp).zalritia
        take(intent, zalritia)
        setContent {
            ZalritiaTheme {
                App(
                    zalritia = zalritia,
                    opened = opened.value,
                    onOpenedConsumed = { opened.value = null },
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        take(intent, (application as ZalritiaApp).zalritia)
        // A sign-in link changes no state that App reads, so App starts again with the session.
        if (intent.data?.host == "auth") recreate()
    }

    private fun take(intent: Intent?, zalritia: Zalritia) {
        val data = intent?.data ?: return
        // App Links (https://<host>/p/<client>/<id>).
        if (data.scheme == "https") {
            val seg = data.pathSegments
            seg.takeIf { it.size >= 2 && it[0] == "p" }?.let {
                opened.value = it[1] to seg.getOrNull(2)
                return
            }
        }
        if (data.scheme != "zalritia") return
        // Login-Rückkehr: Cookie an die API übergeben.
        if (data.host == "auth") data.getQueryParameter("cookie")?.let { zalritia.api.takeCookie(it, data.getQueryParameter("state")) }
        // Direktlink auf eine Seite: zalritia://p/<client>/<id>.
        if (data.host == "p") {
            data.pathSegments.takeIf { it.isNotEmpty() }?.let {
                opened.value = it[0] to it.getOrNull(1)
            }
        }
    }
}
