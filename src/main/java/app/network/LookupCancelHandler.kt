package app.network

import android.os.CancellationSignal

import io.nekohasekai.libbox.Func

import kotlinx.coroutines.CancellableContinuation

import java.util.concurrent.CancellationException

internal class LookupCancelHandler(
  private val signal: CancellationSignal,
  private val continuation: CancellableContinuation<Unit>
) : Func {
  override fun invoke() {
    // Cancels the pending query, then the coroutine, with an exception that lookupCoroutine
    // reports as DNS_ERROR_FAIL; an answer that has already resumed it wins.
    signal.cancel()
    continuation.cancel(CancellationException("cancelled"))
  }
}
