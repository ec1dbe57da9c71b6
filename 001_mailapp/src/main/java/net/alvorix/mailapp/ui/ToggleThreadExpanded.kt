/*
 * Flips one thread group's expanded state in the shared set of expanded keys.
 */
package net.alvorix.mailapp.ui

import androidx.compose.runtime.MutableState
import net.alvorix.mailapp.data.mail.Threading

internal class ToggleThreadExpanded(
  private val expanded: Boolean,
  private val group: Threading.Group,
  private val expandedThreadsState: MutableState<Set<String>>,
) :
  () -> Unit {
  fun perform() {
    // Expanded groups lose their key, others gain it: {a, b}, key a, expanded true gives {b}.
    setExpandedThreads(
      expandedThreadsState,
      if (expanded) getExpandedThreads(expandedThreadsState) - group.key
      else getExpandedThreads(expandedThreadsState) + group.key,
    )
  }

  override fun invoke() {
    perform()
  }
}
