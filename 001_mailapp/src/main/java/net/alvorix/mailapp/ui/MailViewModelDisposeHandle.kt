/*
 * Closes the given MailViewModel when a precomposed slot handle is disposed.
 */
package net.alvorix.mailapp.ui

class MailViewModelDisposeHandle(
    private val vm: MailViewModel,
) : androidx.compose.ui.layout.SubcomposeLayoutState.PrecomposedSlotHandle {
    override fun dispose() = vm.close()
}
