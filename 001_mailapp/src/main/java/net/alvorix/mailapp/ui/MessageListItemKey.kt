/*
 * Wraps an (index, item) key function so callers pass only the index.
 */
package net.alvorix.mailapp.ui

class MessageListItemKey(private val key: (Int, Any?) -> Any, private val items: List<Any?>) :
  (Int) -> Any {
  override fun invoke(index: Int): Any {
    return key(index, items[index])
  }
}
