/*
 * Supplies the app's light and dark palettes and two variable-font families to Compose through
 * composition locals. ZalritiaTheme chooses a palette from its dark flag and provides a Type of text
 * styles, and composables beneath it read both through LocalPalette and LocalType.
 */
package app.zalritia.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontVariation
import androidx.compose.ui.text.font.FontWeight

import app.zalritia.R

// Theme.kt — color schemes and the Funnel Sans/Display font families.

// Palette tokens are positional; the trailing flag marks the dark scheme.
val Light = Palette(
    Color(0xFFF8F7F4), Color(0xFFFFFFFF), Color(0xFFFFFFFF),
    Color(0x0B121212), Color(0x14121212), Color(0x26121212),
    Color(0xFF121212), Color(0xFF3B3934), Color(0xFF66625B), Color(0xFF77746D),
    Color(0xFF121212), Color(0xFFFFFFFF),
    Color(0xFF0A7CFF), Color(0xFF0066D6), Color(0xFFFFFFFF), Color(0xFF127436),
    Color(0xFFC4231B), Color(0xB8FFFFFF),
    Color(0x10121212), Color(0x0F121212), Color(0x14121212), Color(0x0A121212),
    Color(0x45000000), false,
)

/**
 * Colors must keep the same order as in Light, since Palette arguments are matched by position; a
 * swapped pair still compiles but paints the wrong role.
 */
val Dark = Palette(
    Color(0xFF121211), Color(0xFF1B1B19), Color(0xFF232321),
    Color(0x0CF8F7F4), Color(0x14F8F7F4), Color(0x26F8F7F4),
    Color(0xFFF8F7F4), Color(0xFFCFCDC8), Color(0xFFA3A19B), Color(0xFF8A8882),
    Color(0xFFF8F7F4), Color(0xFF121211),
    Color(0xFF4EA2FF), Color(0xFF4EA2FF), Color(0xFF0E0E0E), Color(0xFF4DAE50),
    Color(0xFFF87171), Color(0xC71B1B19),
    Color(0x0FF8F7F4), Color(0x12F8F7F4), Color(0x1AF8F7F4), Color(0x0FF8F7F4),
    Color(0x1FFFFFFF), true,
)

// Weights are GX axes in the one variable font, not separate files.
private fun funnel(res: Int): FontFamily = FontFamily(
    listOf(FontWeight.Normal, FontWeight.Medium, FontWeight.SemiBold).map { w ->
        Font(res, w, variationSettings = FontVariation.Settings(FontVariation.weight(w.weight)))
    },
)

/**
 * Requests for Normal, Medium or SemiBold resolve to the same resource with its weight axis set,
 * so Display needs only one font file.
 */
@JvmField
internal val Display = funnel(R.font.funnel_display)

@JvmField
internal val Sans = funnel(R.font.funnel_sans)

/**
 * These defaults, Light and a default Type, apply to any composable read outside ZalritiaTheme.
 */
val LocalPalette = staticCompositionLocalOf { Light }
val LocalType = staticCompositionLocalOf { Type() }

/**
 * When the dark argument is omitted, it follows the system dark-theme setting.
 */
@Composable
fun ZalritiaTheme(dark: Boolean = isSystemInDarkTheme(), content: @Composable () -> Unit) {
    // Because these locals are static, a change in the provided value recomposes all of content,
    // not only the composables that read it.
    CompositionLocalProvider(
        LocalPalette provides if (dark) Dark else Light,
        LocalType provides Type(),
        content = content,
    )
}
