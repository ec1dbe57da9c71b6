/*
 * Provides the confirming button of a sign-out prompt as a composable lambda object.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

internal class SignOutButton(
    private val viewModel: MailViewModel,
    private val confirmSignOut: MutableState<Boolean>
) :
    @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Clears the shared flag before calling signOut, so the flag is already false even if
        // signOut throws.
        TextButton(onClick = {
            confirmSignOut.value = false
            viewModel.signOut()
        }) { Text(stringResource(R.string.settings_sign_out_confirm_yes)) }
    }
}
