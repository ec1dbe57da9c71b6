/*
 * Holds the compose screen's fixed icon and text content as composable lambdas in a singleton
 * object, so every use receives the same lambda instance instead of a new one built at the call
 * site. Each lambda reads its text from string resources when it runs.
 */
package net.alvorix.mailapp.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.AttachFile
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposeScreenSingletons {

    /**
     * The back icon has no text beside it, so its content description is the only label an
     * accessibility service can announce.
     */
    internal val backIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.ArrowBack,
            contentDescription = stringResource(R.string.compose_back_discard),
        )
    }

    /**
     * The RowScope receiver means this lambda fits only slots that expect row content, such as a
     * button's content parameter.
     */
    internal val addCcBccText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.compose_add_cc_bcc))
    }

    internal val subjectLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.compose_subject))
    }

    internal val bodyLabel: @Composable () -> Unit = {
        Text(text = stringResource(R.string.compose_body))
    }

    /**
     * The content description is null because the Text beside it already names the action, and the
     * end padding keeps the icon apart from that label.
     */
    internal val attachFileContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.AttachFile,
            contentDescription = null,
            modifier = Modifier
                .padding(end = 6.dp),
        )
        Text(text = stringResource(R.string.compose_attach_file))
    }

    /**
     * Built the same way as attachFileContent, with the camera icon and its own label.
     */
    internal val takePhotoContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Filled.PhotoCamera,
            contentDescription = null,
            modifier = Modifier
                .padding(end = 6.dp),
        )
        Text(text = stringResource(R.string.compose_attach_camera))
    }

    internal val undoText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.undo))
    }

    internal val discardText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.compose_discard))
    }

    internal val keepWritingText: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.compose_keep_writing))
    }

    /**
     * This title has no RowScope receiver, unlike the button labels, so it fits plain composable
     * slots.
     */
    internal val discardDialogTitle: @Composable () -> Unit = {
        Text(text = stringResource(R.string.compose_discard_title_long))
    }
}
