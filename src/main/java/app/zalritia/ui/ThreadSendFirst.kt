/*
 * Wraps threadSend, with its reply callback and text state, as a no-argument function.
 */
package app.zalritia.ui

import androidx.compose.runtime.MutableState

private class ThreadSendFirst(
    private val onReply: (String) -> Unit,
    private val text: MutableState<String>,
) : () -> Unit {
    override fun invoke() =
        threadSend(onReply, text)
}
