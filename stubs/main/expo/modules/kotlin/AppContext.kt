// Stand-in for Expo (expo.modules.kotlin), the host that loads native modules, with only what the
// module uses. ModuleHost does the host's plain part: it runs the lifecycle hooks, calls a function
// by name with its arguments, settles an async function's promise and hands sent events on.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.OnActivityResultPayload

/**
 * Both contexts are fixed at construction here; Expo's AppContext reads them from the live React
 * host, where either can go away.
 */
class AppContext(val reactContext: Context?, val currentActivity: Activity?)

interface Promise {
  fun resolve(value: Any?)

  fun reject(code: String, message: String?, cause: Throwable?)
}

/** A promise that keeps how it settled: the value, or the rejection's code and message. */
class HostPromise : Promise {
  var settled = false
  var value: Any? = null
  var code: String? = null
  var message: String? = null

  override fun resolve(value: Any?) {
    settled = true
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    settled = true
    this.code = code
    this.message = message
  }

  override fun toString() = if (code == null) "resolved $value" else "rejected $code: $message"
}

class ModuleHost(
  private val module: Module,
  appContext: AppContext,
  listener: (String, Map<String, Any?>) -> Unit
) {
  private val definition = module.definition()

  init {
    module.appContext = appContext
    module.eventListener = listener
  }

  val name: String? get() = definition.name

  fun create() = definition.onCreate?.invoke()

  fun destroy() = definition.onDestroy?.invoke()

  fun activityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
    definition.onActivityResult?.invoke(activity, OnActivityResultPayload(requestCode, resultCode, data))

  fun call(name: String): Any? = definition.functions.getValue(name)()

  fun callAsync(name: String, vararg args: Any?): HostPromise =
    HostPromise().also { definition.asyncFunctions.getValue(name)(args, it) }
}
