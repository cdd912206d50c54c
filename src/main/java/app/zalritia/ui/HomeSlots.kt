/*
 * Holds fixed composable lambdas for the Home screen, each stored once as a val in a singleton
 * object: icons, the Projects header, skeleton grid tiles, and the sign-out and cookie-choice row
 * parts.
 */
package app.zalritia.ui

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Internal lambda wrappers for Home screen composables. */
internal object HomeSlots {
  /**
   * The user icon takes the text2 tint and the search icon takes text3, while the sign-out and
   * file icons pass no tint.
   */
  val userIcon : @Composable () -> Unit = { Icon("user", size = 18.dp, tint = K.c.text2) }
  val searchIcon : @Composable () -> Unit = { Icon("search", size = 18.dp, tint = K.c.text3) }
  val projectsHeader : @Composable LazyGridItemScope.() -> Unit = { Text("Projects", style = K.t.headline, modifier = Modifier.padding(top = 12.dp)) }
  /**
   * The Int item index is ignored, so every skeleton item renders the same SkeletonTile.
   */
  val skeletonItem : @Composable LazyGridItemScope.(Int) -> Unit = { SkeletonTile() }
  val signOutIcon : @Composable () -> Unit = { Icon("log-out", size = 18.dp) }
  val signOutText : @Composable () -> Unit = { Text("Sign out", style = K.t.body) }
  val fileIcon : @Composable () -> Unit = { Icon("file-text", size = 18.dp)}
  /**
   * Uses the same icon name as fileIcon.
   */
  val cookieChoiceIcon : @Composable () -> Unit = { Icon("file-text", size = 18.dp) }
  val cookieChoiceText : @Composable () -> Unit = { Text("Cookie choice", style = K.t.body) }
}
