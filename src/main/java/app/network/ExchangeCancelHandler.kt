package app.network

import android.os.CancellationSignal

import io.nekohasekai.libbox.Func

import kotlinx.coroutines.CancellableContinuation

import java.util.concurrent.CancellationException

import kotlin.coroutines.resumeWithException

internal class ExchangeCancelHandler(
  private val signal: CancellationSignal,
  private val continuation: CancellableContinuation<Unit>
) : Func {
  override fun invoke() {
    // The signal is cancelled first, then the coroutine is resumed. The isActive check avoids a
    // second resume after an answer has arrived.
    signal.cancel()
    if (continuation.isActive) {
      continuation.resumeWithException(CancellationException("cancelled"))
    }
  }
}
