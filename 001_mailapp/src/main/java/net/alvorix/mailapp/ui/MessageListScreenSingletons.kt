/*
 * Stores the message list screen's icons, texts and list spacer as composable lambdas created once
 * in an object, so each slot reuses one instance. Each icon pairs a Material icon with a string
 * resource as its content description. The receiver types match the kind of slot: RowScope for
 * button content and LazyItemScope for a list item.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object MessageListScreenSingletons {
   /**
    * Its description is what accessibility services read for the back action.
    */
   @JvmStatic
   val backIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.ArrowBack, stringResource(R.string.list_back_folders))
   }

   @JvmStatic
   val searchIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.Search, stringResource(R.string.list_search_folder))
   }

   @JvmStatic
   val newMessageIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.Edit, stringResource(R.string.compose_new_message))
   }

   @JvmStatic
   val searchLabel: @Composable () -> Unit = {
      Text(stringResource(R.string.list_search_label))
   }

   /**
    * Same Search icon as searchIcon but a different description string, so the two read differently
    * to screen readers.
    */
   @JvmStatic
   val runSearchIcon: @Composable () -> Unit = {
      Icon(Icons.Filled.Search, stringResource(R.string.list_search_run))
   }

   /**
    * Text for limiting search to the current folder; the lambda below covers all folders.
    */
   @JvmStatic
   val searchThisFolderText: @Composable () -> Unit = {
      Text(stringResource(R.string.search_hint_this_folder))
   }

   @JvmStatic
   val searchAllFoldersText: @Composable () -> Unit = {
      Text(stringResource(R.string.search_hint_all_folders))
   }

   /**
    * The RowScope receiver lets it be passed straight in as a button's content.
    */
   @JvmStatic
   val tryAgainText: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.try_again))
   }

   // Trailing list item that keeps the last rows clear of the floating button
   @JvmStatic
   val fabSpacer: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(88.dp))
   }
}
