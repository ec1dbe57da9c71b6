/*
 * Checks two composer rules without drawing any screen. remainingSeconds turns elapsed
 * milliseconds into whole seconds, and addPickedAttachments adds picked files to a model held in
 * state while it checks their running total against the size cap.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.mutableStateOf
import net.alvorix.mailapp.data.mail.ComposeAttachment
import net.alvorix.mailapp.data.mail.ComposeModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

/** The composer's rules beneath its jobs: the undo window's seconds and the attachment size cap. */
class ComposeRulesTest {
    /**
     * One mebibyte, 1,048,576 bytes, used to size the attachment byte arrays.
     */
    private val mib = 1024 * 1024

    @Test
    fun `the undo window shows whole seconds rounded up and ends at zero`() {
        // With a 3 s window, seconds round up: 200 ms left 2.8 s and shows 3, and 2001 ms left
        // 0.999 s and shows 1. At 3000 ms it reaches 0, and past the window it stays at 0 instead
        // of going negative.
        assertEquals(listOf(3, 3, 2, 1, 0, 0), listOf(0L, 200L, 1000L, 2001L, 3000L, 4200L).map { UndoSendLogic.remainingSeconds(3, it) })
    }

    @Test
    fun `picked files past 25 MiB in total are refused with the cap text while smaller ones still fit`() {
        // The draft starts with 20 MiB attached, so only 5 MiB more fits under the 25 MiB cap.
        val model = mutableStateOf(ComposeModel(attachments = listOf(ComposeAttachment("a.bin", "x", ByteArray(20 * mib)))))
        val error = mutableStateOf<String?>(null)
        // 20 + 2 = 22 MiB stays under the cap, so the file is added and the error state stays
        // null.
        addPickedAttachments(listOf(PickedAttachment("b.bin", "x", ByteArray(2 * mib))), "cap", model, error)
        assertNull(error.value)
        // Each file is checked against the running total on its own: 22 + 4 = 26 MiB is refused,
        // then 22 + 3 = 25 MiB is accepted, so a total of exactly 25 MiB still fits.
        addPickedAttachments(
            listOf(PickedAttachment("big.bin", "x", ByteArray(4 * mib)), PickedAttachment("c.bin", "x", ByteArray(3 * mib))),
            "cap", model, error,
        )
        // The cap text is set as soon as one file is refused, even though a later file in the same
        // pick was added.
        assertEquals("cap", error.value)
        assertEquals(listOf("a.bin", "b.bin", "c.bin"), model.value.attachments.map { it.fileName })
    }
}
