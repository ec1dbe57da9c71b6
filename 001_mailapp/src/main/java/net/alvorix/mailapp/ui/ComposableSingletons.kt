package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Shared composable lambdas of the settings screen. */
object SettingsScreenSingletons {
  /**
   * Empty bodies draw nothing. Each lambda is one shared instance, so every recomposition passes
   * callers the same reference.
   */
  internal val `lambda-1`: @Composable () -> Unit = {}

  internal val `lambda-2`: @Composable () -> Unit = {}

  internal val `lambda-3`: @Composable () -> Unit = {}

  internal val `lambda-4`: @Composable () -> Unit = {}

  /**
   * These have a RowScope receiver, so they can only be called in a row slot. They add no children
   * to the row.
   */
  internal val `lambda-5`: @Composable (RowScope.() -> Unit) = {}

  internal val `lambda-6`: @Composable (RowScope.() -> Unit) = {}

  internal val `lambda-7`: @Composable (RowScope.() -> Unit) = {}

  internal val `lambda-8`: @Composable (RowScope.() -> Unit) = {}

  internal val `lambda-9`: @Composable (RowScope.() -> Unit) = {}

  internal val `lambda-10`: @Composable (RowScope.() -> Unit) = {}

  internal val `lambda-11`: @Composable (RowScope.() -> Unit) = {}

  internal val `lambda-12`: @Composable () -> Unit = {}

  internal val `lambda-13`: @Composable () -> Unit = {}

  internal val `lambda-14`: @Composable (RowScope.() -> Unit) = {}

  internal val `lambda-15`: @Composable (RowScope.() -> Unit) = {}

  internal val `lambda-16`: @Composable () -> Unit = {}

  /**
   * This is the only non-empty lambda here. It shows one text, looked up by its resource
   * key.
   */
  internal val newPinLabel: @Composable () -> Unit = { Text(stringResource(R.string.settings_pin_new)) }

  internal val `lambda-18`: @Composable () -> Unit = {}
}

/** Shared composable lambdas of the sign-in screen. */
object SignInScreenLabels {
  /**
   * Each lambda draws one resource string, looked up by the id it passes.
   */
  internal val addressLabel: @Composable () -> Unit = { Text(stringResource(R.string.signin_address)) }

  internal val passwordLabel: @Composable () -> Unit = { Text(stringResource(R.string.signin_password)) }

  internal val hostLabel: @Composable () -> Unit = { Text(stringResource(R.string.signin_host_label)) }

  internal val imapPortLabel: @Composable () -> Unit = { Text(stringResource(R.string.signin_imap_label)) }

  internal val smtpPortLabel: @Composable () -> Unit = { Text(stringResource(R.string.signin_smtp_label)) }
}
