/*
 * Keeps the three access-option labels as single shared composable lambdas, and only the remove
 * label takes the danger colour.
 */
package app.zalritia.ui

import androidx.compose.runtime.Composable

/** Internal lambda wrappers for sheet composables. */
internal object SheetSlots {
  val canViewLabel : @Composable () -> Unit = { Text("Can view", style = K.t.body) }
  val canEditLabel : @Composable () -> Unit = { Text("Can edit", style = K.t.body) }
  val removeLabel : @Composable () -> Unit = { Text("Remove", style = K.t.body, color = K.c.danger) }
}
