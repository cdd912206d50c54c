/*
 * Holds every colour a themed UI draws with in one immutable value, together with a flag saying
 * whether the set is dark.
 */
package app.zalritia.ui

import androidx.compose.ui.graphics.Color

/**
 * As a data class, palettes with equal colours compare equal, and copy derives a variant.
 */
data class Palette(
    val ground: Color,
    val surface: Color,
    val raised: Color,
    val line1: Color,
    val line2: Color,
    val line3: Color,
    val text1: Color,
    val text2: Color,
    val text3: Color,
    val text4: Color,
    val primary: Color,
    val onPrimary: Color,
    val accent: Color,
    val accentStrong: Color,
    val onAccent: Color,
    val success: Color,
    val danger: Color,
    val glass: Color,
    val glassWell: Color,
    val glassLine: Color,
    val selected: Color,
    val hover: Color,
    val dot: Color,
    val dark: Boolean,
)
