/*
 * Runs LibboxVpnService through Harness with consent granted in setUp, checking the tunnel it
 * builds, the statuses it sends and its private commandServer and tunInterface fields, read by
 * reflection. start waits for either running or an error, so failing configs return too. Later
 * start ids are delivered by calling onStartCommand directly, with a STOP or START action or a
 * config extra.
 */
package expo.modules.libbox

import android.app.Notification
import android.content.Intent
import android.net.RouteInfo
import android.os.ParcelFileDescriptor
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.TunOptions
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import org.robolectric.util.ReflectionHelpers
import stubs.android.ShadowVpnBuilder

@RunWith(RobolectricTestRunner::class)
class LibboxVpnServiceTest {
  private val config =
    """{"inbounds":[{"type":"tun","address":["10.7.0.1/30"],"auto_route":true,""" +
      """"route_address":["10.8.0.0/16"]}],"outbounds":[{"type":"direct"}]}"""
  private lateinit var harness: Harness

  @Before
  fun setUp() {
    ShadowVpnService.setPrepareResult(null)
    harness = Harness()
  }

  @After
  fun tearDown() {
    harness.host.destroy()
  }

  /**
   * Reads the private field by name, so renaming commandServer in the service breaks these tests
   * at run time.
   */
  private fun LibboxVpnService.server() = ReflectionHelpers.getField<CommandServer?>(this, "commandServer")

  private fun LibboxVpnService.tunnel() = ReflectionHelpers.getField<ParcelFileDescriptor?>(this, "tunInterface")

  private fun start(config: String?): LibboxVpnService {
    LibboxVpnService.start(harness.app, config)
    val service = harness.runService().get()
    harness.await { harness.statuses().any { it == "running" || it.startsWith("error") } }
    return service
  }

  @Test
  fun startOpensTheTunnelOfTheConfig() {
    val service = start(config)

    assertEquals(listOf("starting", "running"), harness.statuses())
    // The foreground notification must carry Connected once the tunnel is up.
    assertEquals("Connected", shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TEXT))
    val tunnel = ShadowVpnBuilder.lastConfig!!
    assertEquals("[10.7.0.1/30]", tunnel.addresses.toString())
    // Only route_address becomes a route, though auto_route is on.
    assertEquals(listOf("10.8.0.0/16"), tunnel.routes.map { it.destination.toString() })
    assertTrue(service.tunnel()!!.fileDescriptor.valid())
  }

  @Test
  fun startWithoutConfigUsesTheStoredDefault() {
    start(null)

    assertEquals("running", LibboxVpnService.statusMap["status"])
    // The shipped default sets auto_route with IPv4 and IPv6 addresses and no route_address, so
    // one default route per family is expected.
    assertEquals(listOf("0.0.0.0/0", "0:0:0:0:0:0:0:0/0"), ShadowVpnBuilder.lastConfig!!.routes.map { it.destination.toString() })
  }

  @Test
  fun brokenConfigGivesErrorAndDropsTheServer() {
    val service = start("""{"inbounds":[{"tag":"no type"}]}""")

    assertEquals(listOf("starting", "error: inbounds[0]: missing type"), harness.statuses())
    assertNull(service.server())
    harness.await { shadowOf(service).isStoppedBySelf }

    harness.events.clear()
    // A good config on a later start creates a new command server.
    service.onStartCommand(Intent().putExtra("expo.modules.libbox.extra.CONFIG", config), 0, 2)
    harness.await { "running" in harness.statuses() }
    assertTrue(service.server() != null)
  }

  @Test
  fun reloadKeepsTheServerAndClosesTheOldTunnel() {
    val service = start(config)
    val server = service.server()
    val oldTunnel = service.tunnel()!!

    LibboxVpnService.reload(harness.app, null)
    // The reload intent reaches the running service as start id 2.
    service.onStartCommand(shadowOf(harness.app).nextStartedService, 0, 2)
    harness.await { harness.statuses().count { it == "running" } == 2 }
    assertSame(server, service.server())
    assertFalse(oldTunnel.fileDescriptor.valid())

    val reloaded = service.tunnel()
    // serviceReload called directly must also swap the tunnel for a new one.
    service.serviceReload()
    harness.await { harness.statuses().count { it == "running" } == 3 }
    assertNotSame(reloaded, service.tunnel())
  }

  @Test
  fun stopIntentAndRevokeCloseTheTunnel() {
    val service = start(config)
    val tunnel = service.tunnel()!!

    // The STOP action runs the full sequence and drops both the tunnel and the server.
    service.onStartCommand(Intent("expo.modules.libbox.action.STOP"), 0, 2)
    harness.await { "stopped" in harness.statuses() }
    assertEquals(listOf("starting", "running", "stopping", "stopped"), harness.statuses())
    assertFalse(tunnel.fileDescriptor.valid())
    assertNull(service.server())

    harness.events.clear()
    // START without a config extra after a stop must bring it back to running.
    service.onStartCommand(Intent("expo.modules.libbox.action.START"), 0, 3)
    harness.await { "running" in harness.statuses() }
    // Revoking the VPN stops it and clears tunInterface.
    service.onRevoke()
    harness.await { "stopped" in harness.statuses() }
    assertNull(service.tunnel())

    harness.events.clear()
    // Stopping an already stopped service reports only stopped, without stopping again.
    service.serviceStop()
    assertEquals(listOf("stopped"), harness.statuses())
  }

  @Test
  fun startQueuedBehindAStopKeepsTheService() {
    val service = start(config)

    service.onStartCommand(Intent("expo.modules.libbox.action.STOP"), 0, 2)
    // START queued behind STOP must bring the service back; the second running shows it did.
    service.onStartCommand(Intent("expo.modules.libbox.action.START"), 0, 3)
    harness.await { harness.statuses().count { it == "running" } == 2 }
    // Android stops the service only while the given id is the last it delivered; here 3 is.
    assertEquals(2, shadowOf(service).stopSelfId)
  }

  @Test
  fun openTunFdAppliesTheOptions() {
    val service = Robolectric.buildService(LibboxVpnService::class.java).create().get()
    val options = TunOptions(
      JSONObject(
        """{"type":"tun","address":["10.7.0.1/30"],"auto_route":true,"dns_mode":"disabled",""" +
          """"route_exclude_address":["10.7.9.0/24"],"include_package":["app.not.installed"],""" +
          """"platform":{"http_proxy":{"enabled":true,"server":"localhost","server_port":8080}}}"""
      )
    )

    assertTrue(service.openTunFd(options) > 0)
    val tunnel = ShadowVpnBuilder.lastConfig!!
    // dns_mode disabled leaves the builder with no DNS server.
    assertNull(tunnel.dnsServers)
    assertEquals(
      listOf("0.0.0.0/0" to RouteInfo.RTN_UNICAST, "10.7.9.0/24" to RouteInfo.RTN_THROW),
      tunnel.routes.map { it.destination.toString() to it.type }
    )
    // The package isn't installed, so the allowed list stays unset and a log line says so instead
    // of the open failing.
    assertNull(tunnel.allowedApplications)
    assertTrue(harness.events.single().startsWith("log failed to allow application app.not.installed"))
    assertEquals("localhost:8080", "${tunnel.proxyInfo.host}:${tunnel.proxyInfo.port}")
    assertEquals(false, service.getSystemProxyStatus().available)

    // A non-null prepare result means consent is missing, so opening is refused.
    ShadowVpnService.setPrepareResult(Intent())
    val refused = runCatching { service.openTunFd(options) }.exceptionOrNull()
    assertEquals("android: missing VPN permission", refused?.message)
  }
}
