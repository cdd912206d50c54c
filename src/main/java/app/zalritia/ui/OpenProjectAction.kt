/*
 * Remembers a lambda opening the card's project route, recreated only when go or card changes.
 */
package app.zalritia.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

import app.zalritia.data.ProjectCard

@Composable
private fun OpenProjectAction(go: (Route) -> Unit, card: ProjectCard): () -> Unit =
    remember(go, card) { { go(Route.Project(card.id, card.name)) } }
