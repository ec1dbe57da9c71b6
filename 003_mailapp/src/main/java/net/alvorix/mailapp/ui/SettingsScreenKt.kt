package net.alvorix.mailapp.ui

import androidx.compose.runtime.Composable

/**
 * Holds fixed text blocks as vals, so every use shares one instance instead of building a new
 * lambda each time; none captures state.
 */
object SettingsScreenKtSingletons {
    internal val lambda_1: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(154))
        }

    internal val lambda_2: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(165))
        }

    internal val lambda_3: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(166))
        }

    internal val lambda_4: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(169))
        }

    /**
     * From here to lambda_10 the receiver is RowScope, so these fit slots whose content runs
     * inside a Row; the others fit plain slots.
     */
    internal val lambda_5: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(172))
        }

    internal val lambda_6: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(173))
        }

    internal val lambda_7: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(174))
        }

    internal val lambda_8: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(175))
        }

    /**
     * Same resource as lambda_1, but kept separate because its RowScope receiver gives it a
     * different type; one cannot stand in for the other.
     */
    internal val lambda_9: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(154))
        }

    internal val lambda_10: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(200))
        }

    internal val lambda_11: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(198))
        }

    internal val lambda_12: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(199))
        }

    internal val lambda_13: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(191))
        }

    internal val lambda_14: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit =
        {
            androidx.compose.material3.Text(stringResource(5))
        }

    internal val lambda_15: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(187))
        }

    internal val lambda_16: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(189))
        }

    internal val lambda_17: @Composable () -> Unit =
        {
            androidx.compose.material3.Text(stringResource(190))
        }
}
