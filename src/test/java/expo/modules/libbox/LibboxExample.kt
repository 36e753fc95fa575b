/*
 * Walks the module through permission, validation, start, reload and stop, printing each call's
 * result and then the events it caused; show clears events after printing so each call lists only
 * its own. The service is started and restarted by hand with the intents the module queued.
 */
package expo.modules.libbox

import android.app.Activity
import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import stubs.android.ShadowVpnBuilder

/**
 * The example: calls ExpoLibbox by name as JavaScript would, and acts where Android would act
 * (the user's consent, the service's intents, the main looper). Run: mvn -q test -Dtest=LibboxExample
 */
@RunWith(RobolectricTestRunner::class)
class LibboxExample {
  /**
   * Differs from the shipped default only by route_exclude_address, which the printed tunnel
   * routes show.
   */
  private val config =
    """{"inbounds":[{"type":"tun","address":["172.19.0.1/30","fdfe:dcba:9876::1/126"],""" +
      """"auto_route":true,"route_exclude_address":["172.19.9.0/24"]}],"outbounds":[{"type":"direct"}]}"""
  private val harness = Harness()

  private fun show(call: String, result: Any?) {
    println("$call -> $result")
    // Held under the lock so events arriving from another thread can't slip in between printing
    // and clearing.
    synchronized(harness.events) {
      harness.events.forEach { println("  event: $it") }
      harness.events.clear()
    }
  }

  private fun tunnel() = ShadowVpnBuilder.lastConfig!!.run { "addresses=$addresses routes=$routes dns=$dnsServers" }

  @Test
  fun run() {
    val host = harness.host
    show("isVpnPermissionGranted()", host.call("isVpnPermissionGranted"))
    val permission = host.callAsync("requestVpnPermission")
    shadowOf(Looper.getMainLooper()).idle()
    val consent = shadowOf(harness.activity).nextStartedActivityForResult
    // A null prepare result makes VpnService.prepare report consent as granted, as the user's
    // approval would before the result arrives.
    ShadowVpnService.setPrepareResult(null)
    host.activityResult(harness.activity, consent.requestCode, Activity.RESULT_OK, null)
    show("requestVpnPermission()", permission)
    show("validateConfig(config)", host.callAsync("validateConfig", config))
    show("validateConfig(broken)", host.callAsync("validateConfig", """{"inbounds":[{}]}"""))

    show("start(config)", host.callAsync("start", config))
    val service = harness.runService()
    harness.await { "running" in harness.statuses() }
    show("getStatus()", host.call("getStatus"))
    println("  tunnel: ${tunnel()}")

    show("reload()", host.callAsync("reload"))
    // reload queues a new intent; it goes to the service that is already running, with start id 2,
    // rather than to a new one.
    service.withIntent(shadowOf(harness.app).nextStartedService).startCommand(0, 2)
    harness.await { "running" in harness.statuses() }
    show("getStatus()", host.call("getStatus"))
    println("  tunnel: ${tunnel()}")

    show("stop()", host.callAsync("stop"))
    shadowOf(Looper.getMainLooper()).idle()
    harness.await { "stopped" in harness.statuses() }
    show("getStatus()", host.call("getStatus"))
    host.destroy()
  }
}
