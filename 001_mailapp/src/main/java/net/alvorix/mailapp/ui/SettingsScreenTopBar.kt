/*
 * Builds the settings screen's top app bar with a localized title and a container in the theme's
 * background colour. Its navigation slot holds a back icon that forwards taps to onBack.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable

internal class SettingsScreenTopBar(
    private val onBack: () -> Unit,
) : @Composable () -> Unit {
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    override
fun invoke() {
            TopAppBar(
                title = { Text(stringResource(R.string.settings_title)) },
                navigationIcon = { SettingsScreenBackIcon(onBack)() },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = MaterialTheme.colorScheme.background),
            )
        }
}
