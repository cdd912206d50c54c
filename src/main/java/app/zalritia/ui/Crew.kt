/*
 * Defines the fixed set of crew roles, each pairing a display label and job title with a strong
 * and a soft colour, and maps stored ids back to a role.
 */
package app.zalritia.ui

import androidx.compose.ui.graphics.Color

enum class Crew(
  val label: String,
  val title: String,
  /** Crew identity colour. */
  val colour: Color,
  /** Soft variant of the crew colour. */
  val soft: Color,
) {
  Juno("Juno", "Product Manager", Color(0xFFFF6A2B), Color(0xFFFFB08A)),
  Atlas("Atlas", "UX Designer", Color(0xFFF5B400), Color(0xFFFFD36B)),
  Hue("Hue", "Visual Designer", Color(0xFFF2508F), Color(0xFFFF8FC0)),
  Byte("Byte", "Engineer", Color(0xFF4F6BFF), Color(0xFF9AA8FF)),
  Skye("Skye", "Release Manager", Color(0xFF22B866), Color(0xFF8FE0B0)),
  Vera("Vera", "Sidekick", Color(0xFFA855F7), Color(0xFFC9A7FF)),
  ;

  /**
   * Matching uses the enum name, not label: of("bYtE") gives Byte, while null matches nothing and
   * yields Juno.
   */
  companion object {
    /** Case-insensitive lookup by enum name; falls back to [Juno]. */
    fun of(id: String?): Crew = entries.find { it.name.equals(id, true) } ?: Juno
  }
}
