/*
 * Forward button content: an icon, then the localized label, in the button's row; the 6 dp end
 * padding separates them, and the icon's null description leaves only the text for screen readers.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Forward
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object MessageReadScreenForwardButtonContent {
    val content: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Forward, null, Modifier.padding(end = 6.dp))
        Text(text = stringResource(R.string.read_forward))
    }
}
