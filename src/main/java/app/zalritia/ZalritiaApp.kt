package app.zalritia

import android.app.Application
import android.content.Context
import app.zalritia.data.Zalritia
import coil3.ImageLoader
import coil3.SingletonImageLoader
import coil3.Uri
import coil3.network.okhttp.OkHttpNetworkFetcherFactory
import coil3.request.crossfade

/**
 * Application: hält den Zalritia-Container und liefert den ImageLoader für Coil.
 */
class ZalritiaApp : Application(), SingletonImageLoader.Factory {

    // Lazy: erst beim ersten Zugriff bauen.
    val zalritia: Zalritia by lazy { Zalritia(this) }

    // Bilder laufen über den HTTP-Client der API; Überblendung 220 ms.
    override fun newImageLoader(context: Context) = ImageLoader.Builder(context)
        .components {
            add(OkHttpNetworkFetcherFactory(callFactory = { zalritia.api.http }), Uri::class)
        }
        .crossfade(220)
        .build()
}
