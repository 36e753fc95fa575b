/*
 * Sends a raw DNS message through DnsResolver on a given network and suspends until
 * RawAnswerCallback or the cancel handler ends the wait.
 */
package app.network

import android.net.DnsResolver
import android.net.Network
import android.os.CancellationSignal

import io.nekohasekai.libbox.ExchangeContext

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun exchangeCoroutine(
  ctx: ExchangeContext,
  network: Network,
  message: ByteArray
) {
  try {
    suspendCancellableCoroutine<Unit> { continuation ->
      val signal = CancellationSignal()
      // The handler is registered before the query starts, so a libbox cancel also stops the
      // Android query.
      ctx.onCancel(ExchangeCancelHandler(signal, continuation))
      DnsResolver.getInstance().rawQuery(
        network,
        message,
        DnsResolver.FLAG_NO_RETRY,
        Dispatchers.Default.asExecutor(),
        signal,
        RawAnswerCallback(ctx, continuation)
      )
    }
  } catch (_: Exception) {
    // A cancel and a resumeWithException from the callback both end here as DNS_ERROR_FAIL.
    ctx.errorCode(DNS_ERROR_FAIL)
  }
}
