/*
 * Represents which folder-manager dialog is open as a closed set of states: one singleton for
 * creating, and Rename and Delete, each holding the folder it acts on.
 */
package net.alvorix.mailapp.ui

import net.alvorix.mailapp.data.mail.MailFolder

/** A folder-manager dialog: create, rename or delete a folder. */
internal sealed interface FolderDialog {
    data object Create : FolderDialog

    class Rename(val folder: MailFolder) : FolderDialog {
        override fun toString(): String = "Rename(folder=$folder)"

        override fun hashCode(): Int = folder.hashCode()

        /**
         * Equality and hash depend only on the held folder, so two Rename instances for equal
         * folders compare equal, while a Rename never equals a Delete for the same folder.
         */
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Rename) return false
            return folder == other.folder
        }
    }

    class Delete(val folder: MailFolder) : FolderDialog {
        override fun toString(): String = "Delete(folder=$folder)"

        override fun hashCode(): Int = folder.hashCode()

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is Delete) return false
            return folder == other.folder
        }
    }
}
