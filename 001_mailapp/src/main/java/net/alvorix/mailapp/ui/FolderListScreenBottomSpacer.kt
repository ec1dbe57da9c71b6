/*
 * Adds a fixed block of empty vertical space, drawing nothing, as one item inside a lazy list's
 * item scope.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object FolderListScreenBottomSpacer {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        Spacer(Modifier.height(88.dp))
    }
}
