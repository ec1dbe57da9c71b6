package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

// Back navigation icon.
internal val SettingsScreenBackArrow: @Composable () -> Unit = {
  Icon(imageVector = Icons.Filled.ArrowBack,
    contentDescription = stringResource(R.string.back))
}
