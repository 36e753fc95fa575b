/*
 * Both address queries go through answer, which hands the callback to reply when one is set, else
 * resolves the name on this JVM and filters by family; rawQuery has no such fallback. reply lives
 * in the companion, so it outlasts a test unless reset, as VpnPlatformInterfaceTest's setUp does.
 */
package app.network

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * The device's resolver for the tests: lookups are answered from this JVM's resolver, unless a
 * test sets [reply], which then answers every query (or, doing nothing, leaves it pending).
 */
@Implements(DnsResolver::class)
class ShadowDnsResolver {
  /**
   * Keeps Inet4Address results for TYPE_A and Inet6Address for TYPE_AAAA; any other nsType drops
   * every address.
   */
  @Implementation
  fun query(
    network: Network,
    domain: String,
    nsType: Int,
    flags: Int,
    executor: Executor,
    signal: CancellationSignal?,
    callback: DnsResolver.Callback<in List<InetAddress>>
  ) = answer(domain, callback) { nsType == DnsResolver.TYPE_A && it is Inet4Address || nsType == DnsResolver.TYPE_AAAA && it is Inet6Address }

  @Implementation
  fun query(
    network: Network,
    domain: String,
    flags: Int,
    executor: Executor,
    signal: CancellationSignal?,
    callback: DnsResolver.Callback<in List<InetAddress>>
  ) = answer(domain, callback) { true }

  @Implementation
  fun rawQuery(
    network: Network,
    query: ByteArray,
    flags: Int,
    executor: Executor,
    signal: CancellationSignal?,
    callback: DnsResolver.Callback<in ByteArray>
  ) {
    // Throws NullPointerException when no reply is set.
    @Suppress("UNCHECKED_CAST")
    reply!!(callback as DnsResolver.Callback<Any>)
  }

  private fun answer(
    domain: String,
    callback: DnsResolver.Callback<in List<InetAddress>>,
    family: (InetAddress) -> Boolean
  ) {
    @Suppress("UNCHECKED_CAST")
    reply?.let { return it(callback as DnsResolver.Callback<Any>) }
    // Answers on the calling thread with rcode 0, ignoring executor and signal; an unknown name
    // makes getAllByName throw UnknownHostException rather than answer empty.
    callback.onAnswer(InetAddress.getAllByName(domain).filter(family), 0)
  }

  companion object {
    var reply: ((DnsResolver.Callback<Any>) -> Unit)? = null
  }
}
