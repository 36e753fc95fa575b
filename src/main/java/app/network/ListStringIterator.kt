/*
 * Single-pass string iterator over a list; len reports the full size, not the remaining count.
 */
package app.network

import io.nekohasekai.libbox.StringIterator

internal class ListStringIterator(
  private val items: List<String>
) : StringIterator {
  private var position = 0

  override fun hasNext(): Boolean = position < items.size

  override fun len(): Int = items.size

  override fun next(): String = items[position++]
}
