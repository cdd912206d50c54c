/*
 * Packs onReply and text into a no-argument function that calls threadSend when invoked.
 */
package app.zalritia.ui

import androidx.compose.runtime.MutableState

private class ThreadSendSecond(
    private val onReply: (String) -> Unit,
    private val text: MutableState<String>,
) : () -> Unit {
    override fun invoke() =
        threadSend(onReply, text)
}
