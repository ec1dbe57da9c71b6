/*
 * Renders the open-products string resource as Text; invoke makes the object callable like a
 * function taking a RowScope.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

internal object SettingsScreenOpenProductsPageLabel {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(text = stringResource(R.string.update_open_products))
    }
}
