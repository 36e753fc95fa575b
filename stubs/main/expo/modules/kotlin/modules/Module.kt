// Stand-in for Expo's module definition (see expo/modules/kotlin/AppContext.kt): a module's
// name, lifecycle hooks and functions, kept for the host to call.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise

abstract class Module {
  lateinit var appContext: AppContext
  internal var eventListener: ((String, Map<String, Any?>) -> Unit)? = null

  abstract fun definition(): ModuleDefinitionBuilder

  fun sendEvent(name: String, body: Map<String, Any?>) {
    eventListener?.invoke(name, body)
  }
}

data class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit) = ModuleDefinitionBuilder().apply(block)

@Suppress("FunctionName")
class ModuleDefinitionBuilder {
  var name: String? = null
  var onCreate: (() -> Unit)? = null
  var onDestroy: (() -> Unit)? = null
  var onActivityResult: ((Activity, OnActivityResultPayload) -> Unit)? = null
  val functions = HashMap<String, () -> Any?>()
  val asyncFunctions = HashMap<String, (Array<out Any?>, Promise) -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  /** Declares the events; the host hands on every event the module sends. */
  @Suppress("UNUSED_PARAMETER")
  fun Events(vararg names: String) = Unit

  fun OnCreate(body: () -> Unit) {
    onCreate = body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy = body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult = body
  }

  fun Function(name: String, body: () -> Any?) {
    functions[name] = body
  }

  /**
   * Runs the body at once on the calling thread, so callAsync returns a settled promise; Expo runs
   * an AsyncFunction asynchronously, off the JavaScript thread.
   */
  fun <R> AsyncFunction(name: String, body: () -> R) {
    asyncFunctions[name] = { _, promise -> settle(promise, true) { body() } }
  }

  /**
   * A function that takes the Promise settles it itself; others resolve with their result. As an
   * extension it yields to the member above for a lambda that declares no argument.
   */
  inline fun <reified P0, R> ModuleDefinitionBuilder.AsyncFunction(name: String, noinline body: (P0) -> R) {
    val takesPromise = P0::class == Promise::class
    asyncFunctions[name] = { args, promise ->
      settle(promise, !takesPromise) { body((if (takesPromise) promise else args.getOrNull(0)) as P0) }
    }
  }

  /** Resolves with the body's result when asked; rejects with whatever it throws. */
  fun settle(promise: Promise, resolve: Boolean, body: () -> Any?) {
    try {
      val result = body()
      if (resolve) promise.resolve(result)
    } catch (cause: Throwable) {
      promise.reject(cause.javaClass.simpleName, cause.message, cause)
    }
  }
}
