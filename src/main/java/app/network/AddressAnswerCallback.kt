/*
 * Converts a DnsResolver address answer into a libbox reply, then resumes the suspended lookup
 * coroutine. Errno failures are reported as errno codes; any other error resumes the coroutine
 * with the exception instead.
 */
package app.network

import android.net.DnsResolver
import android.system.ErrnoException

import io.nekohasekai.libbox.ExchangeContext

import kotlinx.coroutines.CancellableContinuation

import java.net.InetAddress

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

internal class AddressAnswerCallback(
  private val ctx: ExchangeContext,
  private val continuation: CancellableContinuation<Unit>
) : DnsResolver.Callback<Collection<InetAddress>> {
  override fun onAnswer(answer: Collection<InetAddress>, rcode: Int) {
    if (rcode == 0) {
      val addresses = answer.mapNotNull { it.hostAddress }.joinToString("\n")
      if (addresses.isEmpty()) {
        ctx.errorCode(DNS_ERROR_NO_SUCH_HOST)
      } else {
        ctx.success(addresses)
      }
    } else {
      ctx.errorCode(rcode)
    }
    // Resumes only if the cancel handler has not already ended the coroutine.
    if (continuation.isActive) {
      continuation.resume(Unit)
    }
  }

  override fun onError(error: DnsResolver.DnsException) {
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
