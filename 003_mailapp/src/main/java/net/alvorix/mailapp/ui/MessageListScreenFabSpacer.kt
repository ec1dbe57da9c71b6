/*
 * Emits an empty spacer with a fixed height of 88 dp; the LazyItemScope receiver means it can only
 * be called as lazy list item content.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
internal fun LazyItemScope.MessageListScreenFabSpacer() {
    Spacer(modifier = Modifier.height(88.dp))
}
