/*
 * Builds the compose screen's top app bar as a composable function object, with a title from the
 * init data, a back button given the model and discard-confirmation flag, and a save action.
 * Saving checks the shared saving, sending and countingDown flags so it never overlaps a send or
 * countdown. It then stores the draft through the view model, writes the returned uid into the
 * model, shows a snackbar and closes via onDone. Failures go to the shared error state.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import net.alvorix.mailapp.data.mail.ComposeModel

/**
 * Implements a no-argument composable function type, so an instance can be passed wherever a
 * composable slot lambda is expected.
 */
@OptIn(ExperimentalMaterial3Api::class)
internal class ComposeScreenContent(
    private val init: ComposeInit,
    private val signature: String,
    private val onDone: () -> Unit,
    private val model: MutableState<ComposeModel>,
    private val confirmDiscard: MutableState<Boolean>,
    private val scope: CoroutineScope,
    private val viewModel: MailViewModel,
    private val draftSavedText: String,
    private val saving: MutableState<Boolean>,
    private val sending: MutableState<Boolean>,
    private val countingDown: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
    private val error: MutableState<String?>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        TopAppBar(
            title = { ComposeScreenTitle(composeInit = init) },
            navigationIcon = {
                ComposeScreenBackButton(
                    signature = signature,
                    onDone = onDone,
                    model = model,
                    confirmDiscard = confirmDiscard,
                )
            },
            actions = {
                // Saves the draft unless a save, send or countdown is already running.
                val onClick = remember(scope, viewModel, draftSavedText) {
                    {
                        // The flags are read through their MutableState objects at click time, so
                        // the remembered lambda sees current values.
                        if (!saving.value && !sending.value && !countingDown.value) {
                            // Set before launching, so a second tap that arrives before the
                            // coroutine starts fails the check above.
                            saving.value = true
                            scope.launch {
                                try {
                                    val uid = viewModel.saveDraft(model.value)
                                    // Keep the uid of the saved draft in the model.
                                    model.value = model.value.copy(draftUid = uid)
                                    // Suspends until the snackbar goes away, so saving stays true
                                    // meanwhile; then the composer closes, keeping the draft.
                                    snackbar.showSnackbar(draftSavedText)
                                    onDone()
                                } catch (e: Exception) {
                                    // onDone is skipped on failure, so the composer stays open
                                    // with the message in the error state.
                                    error.value = MailViewModel.friendlyError(e)
                                } finally {
                                    // Runs after both success and failure and re-enables saving;
                                    // on success this happens only after the snackbar and onDone.
                                    saving.value = false
                                }
                            }
                        }
                    }
                }
                TextButton(
                    onClick = onClick,
                    enabled = !sending.value && !countingDown.value,
                ) {
                    ComposeScreenSaveText(saving = saving)
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.background,
            ),
        )
    }
}
