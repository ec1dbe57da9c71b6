/*
 * Lists the app's screens; Messages, Read and Compose carry the folder, message uid or ComposeInit
 * they need.
 */
package net.alvorix.mailapp.ui

/** Where the app is navigating. */
sealed interface Route {
  data object Folders : Route

  data class Messages(val folder: String) : Route

  data class Read(val folder: String, val uid: Long) : Route

  data class Compose(val init: ComposeInit) : Route

  data object Settings : Route
}
