/*
 * Resolves a domain to addresses through DnsResolver, with the record type chosen from the network
 * string, and suspends until AddressAnswerCallback or the cancel handler finishes.
 */
package app.network

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal

import io.nekohasekai.libbox.ExchangeContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun lookupCoroutine(
  ctx: ExchangeContext,
  network: String,
  androidNetwork: Network,
  domain: String
) {
  try {
    suspendCancellableCoroutine<Unit> { continuation ->
      val signal = CancellationSignal()
      ctx.onCancel(LookupCancelHandler(signal, continuation))
      // The checks run in order: a value such as "udp4" asks for A only and "udp6" for AAAA only.
      // With neither digit, the untyped overload queries both families.
      val type = when {
        network.contains("4") -> DnsResolver.TYPE_A
        network.contains("6") -> DnsResolver.TYPE_AAAA
        else -> null
      }
      val callback = AddressAnswerCallback(ctx, continuation)
      val executor = Dispatchers.Default.asExecutor()
      if (type != null) {
        DnsResolver.getInstance().query(
          androidNetwork,
          domain,
          type,
          DnsResolver.FLAG_NO_RETRY,
          executor,
          signal,
          callback
        )
      } else {
        DnsResolver.getInstance().query(
          androidNetwork,
          domain,
          DnsResolver.FLAG_NO_RETRY,
          executor,
          signal,
          callback
        )
      }
    }
  } catch (_: Exception) {
    // A cancel or a non-errno error ends as DNS_ERROR_FAIL.
    ctx.errorCode(DNS_ERROR_FAIL)
  }
}
