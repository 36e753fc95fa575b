/*
 * Passes a raw DnsResolver answer, or its error, to libbox, then resumes the suspended exchange
 * coroutine; a nonzero rcode is passed through as the error code.
 */
package app.network

import android.net.DnsResolver
import android.system.ErrnoException

import io.nekohasekai.libbox.ExchangeContext

import kotlinx.coroutines.CancellableContinuation

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class RawAnswerCallback(
  private val ctx: ExchangeContext,
  private val continuation: CancellableContinuation<Unit>
) : DnsResolver.Callback<ByteArray> {
  override fun onAnswer(answer: ByteArray, rcode: Int) {
    if (rcode == 0) {
      ctx.rawSuccess(answer)
    } else {
      ctx.errorCode(rcode)
    }
    if (continuation.isActive) {
      continuation.resume(Unit)
    }
  }

  override fun onError(error: DnsResolver.DnsException) {
    // Errno failures are reported and the coroutine resumes normally. Other causes resume it with
    // the exception, which exchangeCoroutine turns into DNS_ERROR_FAIL.
    when (val cause = error.cause) {
      is ErrnoException -> {
        ctx.errnoCode(cause.errno)
        if (continuation.isActive) {
          continuation.resume(Unit)
        }
      }
      else -> {
        if (continuation.isActive) {
          continuation.resumeWithException(error)
        }
      }
    }
  }
}
