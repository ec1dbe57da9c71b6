package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Save
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object MessageReadScreenSaveIcon : (@Composable() () -> Unit) {
  @Composable
  public override operator fun invoke() {
    // The "Save" text is the label that accessibility services read aloud.
    Icon(Icons.Filled.Save, contentDescription =
        stringResource(Res.string.save))
  }
}
