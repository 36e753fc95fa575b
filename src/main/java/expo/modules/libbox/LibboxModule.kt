/*
 * Exposes an Expo module named ExpoLibbox that lets JavaScript check and request VPN consent,
 * validate a config, and start, stop or reload the tunnel through LibboxVpnService. A permission
 * request keeps one pending promise under a lock, launches the system consent activity on the main
 * thread, and settles that promise from OnActivityResult or OnDestroy. The companion object holds
 * the live module instance, so static callers can emit onLog and onStatusChange events. The
 * instance is set in OnCreate and cleared on destroy.
 */
package expo.modules.libbox

import android.app.Activity
import android.net.VpnService
import android.os.Handler
import android.os.Looper

import app.network.ConfigStore

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import io.nekohasekai.libbox.Libbox

/**
 * Module for communicating with the libbox implementation of
 * a sing-box vpn client. Allows for handling of device permissions as well
 * as status information about the vpn tunnel.
 */
class LibboxModule : Module() {

    /** Pending promise for the VPN permission activity result. */
    private var pendingPromise: Promise? = null

    /**
     * Activity launches are posted here because async functions may run off the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Guards pendingPromise, which the async function, the main-thread post, the activity result
     * and OnDestroy all touch.
     */
    private val lock = Any()

    override fun definition() = ModuleDefinition {
        Name("ExpoLibbox")

        Events("onStatusChange", "onLog")

        OnCreate { instance = this@LibboxModule }
        OnDestroy {
            synchronized(lock) {
                pendingPromise?.reject(
                    "E_MODULE_DESTROYED",
                    "The libbox module was destroyed",
                    null
                )
                pendingPromise = null
            }
            // The identity check keeps a newer module instance from being cleared when an older
            // one is destroyed.
            if (instance === this@LibboxModule) instance = null
        }

        OnActivityResult { _, (requestCode, resultCode, _) ->
            if (requestCode == REQUEST_VPN_PERMISSION) {
                // Taking and clearing under the lock means the promise is settled at most once,
                // and it is settled outside the lock.
                val promise = synchronized(lock) {
                    val promise = pendingPromise
                    pendingPromise = null
                    promise
                }
                // Resolves false when the user cancels or declines the consent dialog.
                promise?.resolve(resultCode == Activity.RESULT_OK)
            }
        }

        Function("getStatus") {
            LibboxVpnService.statusMap
        }

        Function("isVpnPermissionGranted") {
            val context = appContext.reactContext
                ?: throw Exceptions.ReactContextLost()
            // prepare returns null once the app already holds VPN consent.
            VpnService.prepare(context) == null
        }

        AsyncFunction("requestVpnPermission") { promise: Promise ->
            val activity = appContext.currentActivity
                    ?: throw Exceptions.MissingActivity()

            val intent = VpnService.prepare(activity)
            // A null intent means consent is already granted, so no activity is launched.
            if (intent == null) {
                promise.resolve(true)
                return@AsyncFunction
            }

            synchronized(lock) {
                // Only one request may be pending at a time, so a second caller is rejected rather
                // than replacing the first promise.
                if (pendingPromise != null) {
                    promise.reject(
                        "E_PERMISSION_REQUEST_IN_PROGRESS",
                        "A VPN permission request is already in progress",
                        null
                    )
                    return@AsyncFunction
                }
                pendingPromise = promise
            }

            mainHandler.post {
                try {
                    activity.startActivityForResult(intent, REQUEST_VPN_PERMISSION)
                } catch (cause: Throwable) {
                    // Clearing the promise on a failed launch keeps later requests from being
                    // rejected as in progress.
                    val promise = synchronized(lock) {
                        val promise = pendingPromise
                        pendingPromise = null
                        promise
                    }
                    promise?.reject("E_PERMISSION_REQUEST_FAILED", cause.message, cause)
                }
            }
        }

        AsyncFunction("validateConfig") { configJSON: String? ->
            val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
            ConfigStore.prepare(context)

            // A missing or blank config falls back to the stored default
            val config = configJSON?.ifBlank { null }
                ?: ConfigStore.loadDefault(context)

            // An invalid config throws here, which rejects the JavaScript promise; otherwise it
            // resolves true.
            Libbox.checkConfig(config)
            true
        }

        AsyncFunction("start") { configJSON: String? ->
            val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()

            // A non-null intent means consent is missing, so the call fails instead of starting
            // the service.
            if (VpnService.prepare(context) != null) {
                throw IllegalStateException("android: missing VPN permission")
            }

            LibboxVpnService.start(context, configJSON)
            true
        }

        AsyncFunction("stop") {
            val context = appContext.reactContext
                ?: throw Exceptions.ReactContextLost()
            LibboxVpnService.stop(context)
            true
        }

        AsyncFunction("reload") { configJSON: String? ->
            val context = appContext.reactContext
                ?: throw Exceptions.ReactContextLost()
            // Reload is refused unless the service reports itself active.
            if (!LibboxVpnService.isActive) {
                throw IllegalStateException("android: libbox service is not running")
            }
            LibboxVpnService.reload(context, configJSON)
            true
        }

    }

    companion object {
        /** Intent request code that the activity is registered with. */
        private const val REQUEST_VPN_PERMISSION = 0x1006

        /**
         * Volatile so that threads sending events see the latest instance without taking the lock.
         */
        @Volatile
        private var instance: LibboxModule? = null

        /**
         * Events are silently dropped while no module instance exists.
         */
        fun sendLog(message: String) {
            instance?.sendEvent("onLog", mapOf("message" to message))
        }

        fun sendStatusChange(status: String, message: String?) {
            instance?.sendEvent(
                "onStatusChange",
                mapOf("status" to status, "message" to message)
            )
        }
    }
}
