/*
 * Renders a back-arrow icon button that calls onBack when tapped; an instance is itself composable
 * content, so callers invoke it to emit the button.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

internal class SettingsScreenBackIcon(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @Composable
    override
fun invoke() {
                IconButton(onClick = onBack) {
                    // The auto-mirrored arrow flips direction in right-to-left layouts.
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.cd_back))
                }
            }
}
