/*
 * Holds composable lambdas as fields of a single object, so every caller reuses the same lambda
 * instance rather than building a new one. The first eleven have empty bodies. The rest either
 * show a Text from a string resource or hand off to other composables, for rename and delete
 * labels and menu entries. The receiver type decides where each lambda fits: plain, RowScope for
 * button content, or LazyItemScope for lazy list items.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Shared composable lambdas used by the folder list screen.
internal object FolderListScreenSingletons {
  /**
   * lambda_1 through lambda_11 have empty bodies, so any slot given one of them composes nothing.
   */
  @JvmStatic
  internal val lambda_1: @Composable () -> Unit = { }

  @JvmStatic
  internal val lambda_2: @Composable () -> Unit = { }

  @JvmStatic
  internal val lambda_3: @Composable () -> Unit = { }

  /**
   * The RowScope receiver lets this lambda be passed where a row-scoped slot, such as button
   * content, is expected.
   */
  @JvmStatic
  internal val lambda_4: @Composable RowScope.() -> Unit = { }

  /**
   * The LazyItemScope receiver matches item content inside lazy lists.
   */
  @JvmStatic
  internal val lambda_5: @Composable LazyItemScope.() -> Unit = { }

  @JvmStatic
  internal val lambda_6: @Composable LazyItemScope.() -> Unit = { }

  @JvmStatic
  internal val lambda_7: @Composable RowScope.() -> Unit = { }

  @JvmStatic
  internal val lambda_8: @Composable RowScope.() -> Unit = { }

  @JvmStatic
  internal val lambda_9: @Composable () -> Unit = { }

  @JvmStatic
  internal val lambda_10: @Composable () -> Unit = { }

  @JvmStatic
  internal val lambda_11: @Composable RowScope.() -> Unit = { }

  // TextButton content
  @JvmStatic
  internal val renameCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  @JvmStatic
  internal val renameTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.folder_rename_title))
  }

  @JvmStatic
  internal val renameFieldLabel: @Composable () -> Unit = {
    Text(stringResource(R.string.folder_rename_hint))
  }

  // TextButton content
  @JvmStatic
  internal val deleteConfirmLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.delete))
  }

  // TextButton content
  @JvmStatic
  internal val deleteCancelLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel))
  }

  @JvmStatic
  internal val menuRenameText: @Composable () -> Unit = {
    Text(stringResource(R.string.rename))
  }

  @JvmStatic
  internal val menuRenameIcon: @Composable () -> Unit = { FolderListScreenRenameIcon() }

  /**
   * Unlike menuRenameText, the delete text comes from FolderListScreenDeleteLabel rather than a
   * direct Text call.
   */
  @JvmStatic
  internal val menuDeleteText: @Composable () -> Unit = { FolderListScreenDeleteLabel() }

  @JvmStatic
  internal val menuDeleteIcon: @Composable () -> Unit = { FolderListScreenDeleteIcon() }
}
