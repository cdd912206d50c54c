/*
 * Plays a timed launch animation on a fixed dark background, then calls onDone. One LaunchedEffect
 * drives all the Animatable values: the image scale, the word's fade-and-rise, and one value per
 * Crew entry. The layout reads these values only inside graphicsLayer blocks, so each frame
 * changes drawing without recomposing. A DisposableEffect sets the system bars to light icons for
 * the splash and resets them from K.c.dark on dispose. onDone fires about 1250 ms after start,
 * even if springs are still settling.
 */
package app.zalritia.ui

import android.app.Activity
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.view.WindowCompat
import app.zalritia.R
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun Splash(onDone: () -> Unit) {
    val clap = remember { Animatable(1f) }
    val word = remember { Animatable(0f) }
    // One value per Crew entry, in entries order, so crew[i] matches the index used in the Row
    // below.
    val crew = remember { Crew.entries.map { Animatable(0f) } }

    val view = LocalView.current
    val dark = K.c.dark
    DisposableEffect(Unit) {
        // Splash always uses light-on-dark status and nav bars; the theme's look is restored on dispose.
        val c = (view.context as? Activity)?.window?.let { WindowCompat.getInsetsController(it, view) }
        c?.isAppearanceLightStatusBars = false
        c?.isAppearanceLightNavigationBars = false
        onDispose {
            // Uses the dark value captured when the effect started, not any later change.
            c?.isAppearanceLightStatusBars = !dark
            c?.isAppearanceLightNavigationBars = !dark
        }
    }

    LaunchedEffect(Unit) {
        delay(120)
        // This call suspends until the 130 ms squash ends, so everything after it starts at about
        // 250 ms.
        clap.animateTo(0.84f, tween(130, easing = FastOutSlowInEasing))
        // Launched rather than awaited, so the bounce-back, the word fade and the crew entries all
        // run together.
        launch { clap.animateTo(1f, spring(dampingRatio = 0.38f, stiffness = 420f)) }
        launch { word.animateTo(1f, tween(320)) }
        crew.forEachIndexed { i, a ->
            launch {
                // Staggers the entries, so index 3 starts 165 ms after the squash.
                delay(i * 55L)
                a.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 300f))
            }
        }
        // The launches return at once, so this waits 1000 ms from the squash's end. Children still
        // running are cancelled along with the effect once the splash leaves composition.
        delay(1000)
        onDone()
    }

    Box(Modifier.fillMaxSize().background(Color(0xFF121212)), contentAlignment = Alignment.TopStart) {
        Image(
            painter = painterResource(R.drawable.splash_clap),
            contentDescription = "Zalritia",
            modifier = Modifier.align(Alignment.Center).size(288.dp).graphicsLayer {
                scaleX = clap.value
                scaleY = clap.value
            },
        )
        Text(
            "zalritia",
            style = K.t.display.copy(fontSize = 34.sp, lineHeight = 40.sp),
            color = Color.White,
            modifier = Modifier.align(Alignment.Center).offset(y = 82.dp).graphicsLayer {
                alpha = word.value
                // Translation is in pixels, so the word starts 24 px low and settles at 0.
                translationY = (1f - word.value) * 24f
            },
        )
        Row(
            Modifier.align(Alignment.BottomCenter).navigationBarsPadding().padding(bottom = 56.dp),
            horizontalArrangement = Arrangement.spacedBy((-2).dp),
            verticalAlignment = Alignment.Top,
        ) {
            Crew.entries.forEachIndexed { i, c ->
                CrewFace(
                    c, 54.dp,
                    Modifier.graphicsLayer {
                        val v = crew[i].value
                        // The spring overshoots past 1, so alpha is clamped. The negative
                        // translation during the overshoot briefly lifts each face above its
                        // resting spot.
                        alpha = v.coerceIn(0f, 1f)
                        translationY = (1f - v) * 160f
                    },
                )
            }
        }
    }
}
