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

/**
 * Every lambda here captures nothing, so each is created once and reused across recompositions.
 */
internal object ComposableSingletonsMessageListScreenKt {
   @JvmStatic
   val `lambda-1`: @Composable () -> Unit = {
      Icon(Icons.Filled.ArrowBack, stringResource(245))
   }

   @JvmStatic
   val `lambda-2`: @Composable () -> Unit = {
      Icon(Icons.Filled.Search, stringResource(246))
   }

   @JvmStatic
   val `lambda-3`: @Composable () -> Unit = {
      Icon(Icons.Filled.Edit, stringResource(29))
   }

   @JvmStatic
   val `lambda-4`: @Composable () -> Unit = {
      Text(stringResource(248))
   }

   /**
    * Same Search icon as lambda-2 but a different description string, so the two read differently
    * to screen readers.
    */
   @JvmStatic
   val `lambda-5`: @Composable () -> Unit = {
      Icon(Icons.Filled.Search, stringResource(247))
   }

   @JvmStatic
   val `lambda-6`: @Composable () -> Unit = {
      Text(stringResource(45))
   }

   @JvmStatic
   val `lambda-7`: @Composable () -> Unit = {
      Text(stringResource(46))
   }

   /**
    * The RowScope receiver lets this text fill a slot that lays out its content in a row.
    */
   @JvmStatic
   val `lambda-8`: @Composable RowScope.() -> Unit = {
      Text(stringResource(4))
   }

   // Trailing list item that keeps the last rows clear of the floating button
   @JvmStatic
   val `lambda-9`: @Composable LazyItemScope.() -> Unit = {
      Spacer(Modifier.height(88.dp))
   }
}
