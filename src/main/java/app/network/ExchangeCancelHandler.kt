package app.network

import android.os.CancellationSignal

import io.nekohasekai.libbox.Func

import kotlinx.coroutines.CancellableContinuation

import java.util.concurrent.CancellationException

internal class ExchangeCancelHandler(
  private val signal: CancellationSignal,
  private val continuation: CancellableContinuation<Unit>
) : Func {
  override fun invoke() {
    // The signal is cancelled first, then the coroutine. cancel does nothing once an answer has
    // resumed it, and an answer that arrives after the cancel is ignored.
    signal.cancel()
    continuation.cancel(CancellationException("cancelled"))
  }
}
