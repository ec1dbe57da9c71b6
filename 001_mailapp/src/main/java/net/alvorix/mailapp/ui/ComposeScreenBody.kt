/*
 * Draws the compose screen as one scrolling column: the sending identity, address fields, subject,
 * body, attachment rows, attach buttons, any error and the send controls. Every editable value
 * lives in modelState, and each field writes back a fresh copy of ComposeModel, so later reads see
 * the latest draft. The other MutableState fields track the send lifecycle: sending, saving, sent,
 * countdown, seconds left and the countdown job. They are passed to startSend and cancelSend, and
 * read here to choose between the countdown row and the send button.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job

import net.alvorix.mailapp.data.mail.ComposeModel
import net.alvorix.mailapp.data.mail.MailRules
import net.alvorix.mailapp.data.mail.MailText
import net.alvorix.mailapp.ui.theme.SentinelShapes
import net.alvorix.mailapp.ui.theme.sentinelGlass

/**
 * Keeps no state of its own; every value shown or changed is a MutableState or callback owned by
 * the caller, so the draft and send progress last only as long as the caller keeps those holders.
 */
internal class ComposeScreenBody(
    private val fromFolder: String,
    private val ownAddress: String,
    private val viewModel: MailViewModel,
    private val noRecipientText: String,
    private val badAddressFmt: String,
    private val scope: CoroutineScope,
    private val sendHaptic: () -> Unit,
    private val onDone: () -> Unit,
    private val modelState: MutableState<ComposeModel>,
    private val showCcBccState: MutableState<Boolean>,
    private val picker: () -> Unit,
    private val camera: () -> Unit,
    private val errorState: MutableState<String?>,
    private val countingDownState: MutableState<Boolean>,
    private val countdownLeftState: MutableState<Int>,
    private val countdownJobState: MutableState<Job?>,
    private val sendingState: MutableState<Boolean>,
    private val savingState: MutableState<Boolean>,
    private val sentDoneState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(padding: PaddingValues) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding)
                .padding(horizontal = 16.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Identity the message is sent from, derived from the current folder
            Text(
                stringResource(R.string.compose_sending_as, MailRules.identityForFolder(fromFolder, ownAddress)),
                Modifier
                    .padding(vertical = 8.dp)
                    .sentinelGlass(SentinelShapes.small)
                    .padding(horizontal = 12.dp, vertical = 6.dp),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.labelMedium,
            )

            // --- addressing ---
            AddressField(
                modelState.value.to,
                { modelState.value = modelState.value.copy(to = it) },
                stringResource(R.string.compose_to),
                viewModel.correspondents,
            )
            // Cc and Bcc stay hidden until the button sets showCcBccState to true; nothing here
            // sets it back, and hidden cc and bcc values are left untouched in the model.
            if (!showCcBccState.value) {
                TextButton(onClick = { showCcBccState.value = true }, content = ComposeScreenSingletons.addCcBccText)
            } else {
                Spacer(Modifier.height(8.dp))
                AddressField(
                    modelState.value.cc,
                    { modelState.value = modelState.value.copy(cc = it) },
                    stringResource(R.string.compose_cc),
                    viewModel.correspondents,
                )
                Spacer(Modifier.height(8.dp))
                AddressField(
                    modelState.value.bcc,
                    { modelState.value = modelState.value.copy(bcc = it) },
                    stringResource(R.string.compose_bcc),
                    viewModel.correspondents,
                )
            }
            Spacer(Modifier.height(8.dp))
            // Subject is kept to a single line, while the body below grows from at least ten
            // lines.
            OutlinedTextField(
                value = modelState.value.subject,
                onValueChange = { modelState.value = modelState.value.copy(subject = it) },
                modifier = Modifier.fillMaxWidth(),
                label = ComposeScreenSingletons.subjectLabel,
                singleLine = true,
            )
            Spacer(Modifier.height(8.dp))
            OutlinedTextField(
                value = modelState.value.body,
                onValueChange = { modelState.value = modelState.value.copy(body = it) },
                modifier = Modifier.fillMaxWidth(),
                label = ComposeScreenSingletons.bodyLabel,
                minLines = 10,
            )
            Spacer(Modifier.height(10.dp))

            // One row per attachment, rebuilt from the current model on each recomposition.
            for (attachment in modelState.value.attachments) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .padding(vertical = 2.dp)
                ) {
                    Icon(
                        Icons.Filled.AttachFile,
                        null,
                        Modifier.padding(end = 6.dp),
                    )
                    // Label is the file name followed by the byte count as formatted by
                    // MailText.formatBytes, in parentheses.
                    Text(
                        attachment.fileName + " (" + MailText.formatBytes(attachment.bytes.size) + ")",
                        Modifier.weight(1f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Removal assigns a new collection made with minus rather than changing the
                    // old one, so the state holder receives a new value.
                    IconButton(
                        onClick = {
                            modelState.value = modelState.value.copy(
                                attachments = modelState.value.attachments - attachment
                            )
                        }
                    ) {
                        // Builds an AttachmentCloseIcon for this attachment and invokes it at once
                        // to emit its content.
                        AttachmentCloseIcon(attachment)()
                    }
                }
            }

            Row(Modifier) {
                OutlinedButton(onClick = { picker() }, content = ComposeScreenSingletons.attachFileContent)
                // The photo button is only offered when platformHasCamera() returns true; the file
                // picker button is always shown.
                if (platformHasCamera()) {
                    OutlinedButton(onClick = { camera() }, content = ComposeScreenSingletons.takePhotoContent)
                }
            }

            // The null check and the !! read the same state in one composition pass, so the
            // message shown is the one just checked.
            if (errorState.value != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    errorState.value!!,
                    color = MaterialTheme.colorScheme.error,
                )
            }
            Spacer(Modifier.height(16.dp))

            // During the countdown the main button has an empty onClick and only shows progress
            // from countdownLeftState, while Undo hands the job and the countdown flag to
            // cancelSend.
            if (countingDownState.value) {
                Row(Modifier.fillMaxWidth()) {
                    Button(onClick = {}, modifier = Modifier.weight(1f)) {
                        CountdownProgressContent(viewModel, countdownLeftState)(this)
                    }
                    Spacer(Modifier.size(10.dp))
                    OutlinedButton(
                        onClick = { cancelSend(countdownJobState, countingDownState) },
                        content = ComposeScreenSingletons.undoText,
                    )
                }
            } else {
                // Send is enabled only when all three flags are false; for example sending false,
                // saving true and sent false gives false, so a save in progress blocks sending.
                val enabled = !sendingState.value && !savingState.value && !sentDoneState.value
                // startSend receives every state holder and callback, so it can act on the draft,
                // the errors, the countdown and the finishing callbacks; the arguments are
                // positional, so their order must match its parameter list.
                Button(
                    onClick = {
                        startSend(
                            viewModel, scope, sendingState, sentDoneState, countingDownState,
                            noRecipientText, badAddressFmt, modelState, errorState, fromFolder,
                            sendHaptic, onDone, countdownLeftState, countdownJobState,
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = enabled,
                ) {
                    // Sent is checked before sending, so if both flags are true the tick shows.
                    ComposeScreenSendIcon(sentDoneState, sendingState)(this)
                }
            }
            // Bottom space keeps the last control clear of the screen edge when scrolled to the
            // end.
            Spacer(Modifier.height(24.dp))
        }
    }
}
