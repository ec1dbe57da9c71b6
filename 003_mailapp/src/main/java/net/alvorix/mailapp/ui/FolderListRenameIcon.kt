/*
 * Draws the rename icon with a null content description, so the icon itself gives accessibility
 * services no label to read.
 */
package net.alvorix.mailapp.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DriveFileRenameOutline
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

internal object FolderListRenameIcon : @Composable () -> Unit {
    @Composable
    override operator fun invoke() {
        Icon(Icons.Filled.DriveFileRenameOutline, contentDescription = null)
    }
}
