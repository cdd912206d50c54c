/*
 * Reads palette and type from composition locals, so it only works inside composables.
 */
package app.zalritia.ui

import androidx.compose.runtime.Composable

// shortcuts to the current theme's palette and type
object K {
    val c: Palette @Composable get() = LocalPalette.current
    val t: Type @Composable get() = LocalType.current
}
