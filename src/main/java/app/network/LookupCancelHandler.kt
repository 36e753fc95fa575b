package app.network

import android.os.CancellationSignal

import io.nekohasekai.libbox.Func

import kotlinx.coroutines.CancellableContinuation

import java.util.concurrent.CancellationException

import kotlin.coroutines.resumeWithException

internal class LookupCancelHandler(
  private val signal: CancellationSignal,
  private val continuation: CancellableContinuation<Unit>
) : Func {
  override fun invoke() {
    // Cancels the pending query, then resumes with an exception that lookupCoroutine reports as
    // DNS_ERROR_FAIL.
    signal.cancel()
    if (continuation.isActive) {
      continuation.resumeWithException(CancellationException("cancelled"))
    }
  }
}
