/*
 * Walks a fixed list of libbox interfaces once, in order; calling next past the end throws
 * IndexOutOfBoundsException.
 */
package app.network

import io.nekohasekai.libbox.NetworkInterface
import io.nekohasekai.libbox.NetworkInterfaceIterator

internal class ListNetworkInterfaceIterator(
  private val items: List<NetworkInterface>
) : NetworkInterfaceIterator {
  private var position = 0

  override fun hasNext(): Boolean = position < items.size

  override fun next(): NetworkInterface = items[position++]
}
