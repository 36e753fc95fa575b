/*
 * Drives VpnPlatformInterface against Robolectric's ConnectivityManager, whose first two networks
 * setUp rewrites: one as nosuch0 on cellular, the other as the JVM's real loopback lo on Wi-Fi
 * with internet. Each test builds a new Harness to capture module events and answers DNS through
 * ShadowDnsResolver; lookup and exchange results are read from an ExchangeContext.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.DnsResolver
import android.net.LinkAddress
import android.net.LinkProperties
import android.net.NetworkCapabilities
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.OsConstants
import expo.modules.libbox.Harness
import expo.modules.libbox.LibboxVpnService
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.Notification
import java.io.File
import java.net.InetAddress
import java.net.NetworkInterface
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowDnsResolver::class])
class VpnPlatformInterfaceTest {
  private lateinit var harness: Harness
  private lateinit var platform: VpnPlatformInterface
  private lateinit var connectivity: ConnectivityManager
  private val cellular get() = connectivity.allNetworks[0]
  private val wifi get() = connectivity.allNetworks[1]
  /**
   * The JVM's real loopback; its index and mtu are what getInterfaces must report for the network
   * named lo.
   */
  private val lo = NetworkInterface.getByName("lo")

  @Before
  fun setUp() {
    // reply is static, so a value left by an earlier test would answer every query here.
    ShadowDnsResolver.reply = null
    harness = Harness()
    platform = VpnPlatformInterface(Robolectric.buildService(LibboxVpnService::class.java).create().get())
    connectivity = harness.app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    // No real interface is called nosuch0, so this network tests the skip-and-log path of
    // getInterfaces.
    network(cellular, "nosuch0", NetworkCapabilities.TRANSPORT_CELLULAR)
    network(wifi, "lo", NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_INTERNET)
  }

  @After
  fun tearDown() {
    harness.host.destroy()
  }

  /**
   * Sets capabilities and link properties whole, so calling it again for a network, as tests do
   * with TRANSPORT_VPN, replaces its transport instead of adding one.
   */
  private fun network(network: android.net.Network, name: String, transport: Int, vararg capabilities: Int) {
    val networkCapabilities = ShadowNetworkCapabilities.newInstance()
    shadowOf(networkCapabilities).addTransportType(transport)
    capabilities.forEach { shadowOf(networkCapabilities).addCapability(it) }
    shadowOf(connectivity).setNetworkCapabilities(network, networkCapabilities)
    shadowOf(connectivity).setLinkProperties(
      network,
      LinkProperties().apply {
        interfaceName = name
        addLinkAddress(LinkAddress("127.0.0.1/8"))
        setDnsServers(listOf(InetAddress.getByName("fe80::1%1")))
      }
    )
  }

  private fun interfaces() = platform.getInterfaces().let { generateSequence { if (it.hasNext()) it.next() else null }.toList() }

  @Test
  fun getInterfacesListsEachNonVpnInterface() {
    val entry = interfaces().single()
    assertEquals(listOf("lo", lo.index, lo.mtu, 0), listOf(entry.name, entry.index, entry.mtu, entry.type))
    // The first entry with a dot is taken, so any IPv6 addresses listed before it don't matter.
    assertEquals("127.0.0.1/8", generateSequence { entry.addresses!!.takeIf { it.hasNext() }?.next() }.toList().first { "." in it })
    // Expected without the %1 scope the DNS server was given.
    assertEquals("fe80:0:0:0:0:0:0:1", entry.dnsServer!!.next())
    // IFF_MULTICAST is masked out so the check holds whether or not the host's lo has it.
    assertEquals(OsConstants.IFF_UP or OsConstants.IFF_RUNNING or OsConstants.IFF_LOOPBACK, entry.flags and OsConstants.IFF_MULTICAST.inv())
    assertEquals(true, entry.metered)
    assertEquals(listOf("log android: unable to resolve network interface index for nosuch0"), harness.events)

    platform.registerMyInterface("lo")
    assertEquals(emptyList<Any>(), interfaces())
    // With tun0 registered, lo must still be left out once its network carries TRANSPORT_VPN.
    platform.registerMyInterface("tun0")
    network(wifi, "lo", NetworkCapabilities.TRANSPORT_VPN)
    assertEquals(emptyList<Any>(), interfaces())
  }

  @Test
  fun defaultInterfaceMonitorHearsTheNonVpnNetwork() {
    val heard = ArrayList<String>()
    val listener = object : InterfaceUpdateListener {
      override fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean) {
        heard.add("$name $index $isExpensive")
      }
    }
    platform.startDefaultInterfaceMonitor(listener)
    // Starting twice with one listener must register one callback; single() fails otherwise.
    platform.startDefaultInterfaceMonitor(listener)
    val callback = shadowOf(connectivity).networkCallbacks.single()
    callback.onAvailable(wifi)
    // cellular becomes a VPN named tun0, yet its onAvailable must still report lo, the non-VPN
    // network, so heard holds lo twice.
    network(cellular, "tun0", NetworkCapabilities.TRANSPORT_VPN)
    callback.onAvailable(cellular)
    assertEquals(listOf("lo ${lo.index} true", "lo ${lo.index} true"), heard)

    platform.closeDefaultInterfaceMonitor(listener)
    // A second close must do no harm and leave no callback registered.
    platform.closeDefaultInterfaceMonitor(listener)
    assertEquals(0, shadowOf(connectivity).networkCallbacks.size)
  }

  @Test
  fun ownerSocketsAndNotifications() {
    shadowOf(harness.app.packageManager).setPackagesForUid(0, "app.one", "app.two")
    // 6 is the IP protocol number of TCP; uid 0 maps to two packages and the first is expected as
    // userName.
    val owner = platform.findConnectionOwner(6, "127.0.0.1", 4000, "127.0.0.1", 80)
    assertEquals(listOf(0, "app.one", 2), listOf(owner.userId, owner.userName, owner.androidPackageNames!!.len()))

    val socket = ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_ONLY)
    val fd = socket.fd
    platform.autoDetectInterfaceControl(fd)
    socket.close()
    val refused = runCatching { platform.autoDetectInterfaceControl(fd) }.exceptionOrNull()
    assertEquals("android: failed to protect socket", refused?.message)

    platform.sendNotification(Notification("Title", "Body"))
    assertEquals(listOf("log Title: Body"), harness.events)
  }

  private fun lookup(network: String, domain: String) =
    ExchangeContext().also { platform.localDNSTransport().lookup(it, network, domain) }

  /** Runs a query that the resolver leaves pending, and cancels it as the engine would. */
  private fun cancelled(query: (ExchangeContext) -> Unit): ExchangeContext {
    ShadowDnsResolver.reply = {}
    val ctx = ExchangeContext()
    // The query blocks until cancelled, so it runs on its own thread while this one waits for the
    // handler.
    val running = thread { query(ctx) }
    harness.await { ctx.cancelHandler != null }
    ctx.cancelHandler!!.invoke()
    running.join(5000)
    return ctx
  }

  @Test
  fun lookupAnswersAddressesOrTheErrorCodes() {
    assertEquals("127.0.0.1", lookup("ip4", "127.0.0.1").answer)
    assertEquals("0:0:0:0:0:0:0:1", lookup("ip6", "::1").answer)
    assertEquals("0:0:0:0:0:0:0:1", lookup("ip", "::1").answer)
    // An IPv4 literal under ip6: an AAAA query through the shadow filters out its only address,
    // and the empty result must read as DNS_ERROR_NO_SUCH_HOST.
    assertEquals(DNS_ERROR_NO_SUCH_HOST, lookup("ip6", "127.0.0.1").error)

    // A system error carrying ETIMEDOUT must surface as errno, not as error.
    ShadowDnsResolver.reply = { it.onError(DnsResolver.DnsException(DnsResolver.ERROR_SYSTEM, ErrnoException("query", OsConstants.ETIMEDOUT))) }
    assertEquals(OsConstants.ETIMEDOUT, lookup("ip4", "localhost").errno)
    ShadowDnsResolver.reply = { it.onError(DnsResolver.DnsException(DnsResolver.ERROR_PARSE, null)) }
    assertEquals(DNS_ERROR_FAIL, lookup("ip4", "localhost").error)
    assertEquals(DNS_ERROR_FAIL, cancelled { platform.localDNSTransport().lookup(it, "ip4", "localhost") }.error)

    // reply is still the silent one left by cancelled, so reaching the resolver would hang;
    // NO_SUCH_HOST for localhost shows lookup gives up when no network is left.
    shadowOf(connectivity).clearAllNetworks()
    assertEquals(DNS_ERROR_NO_SUCH_HOST, lookup("ip4", "localhost").error)
  }

  @Test
  fun exchangePassesTheRawAnswer() {
    val answer = byteArrayOf(0x12, 0x34, 0x81.toByte(), 0x80.toByte())
    ShadowDnsResolver.reply = { it.onAnswer(answer, 0) }
    val ctx = ExchangeContext()
    platform.localDNSTransport().exchange(ctx, byteArrayOf(0x12, 0x34))
    assertArrayEquals(answer, ctx.rawAnswer)
    assertNull(ctx.error)

    // A non-zero rcode in onAnswer, here 3, must become error with no rawAnswer.
    ShadowDnsResolver.reply = { it.onAnswer(answer, 3) }
    val refused = ExchangeContext().also { platform.localDNSTransport().exchange(it, byteArrayOf()) }
    assertEquals(3, refused.error)
    assertFalse(refused.rawAnswer != null)
    assertEquals(DNS_ERROR_FAIL, cancelled { platform.localDNSTransport().exchange(it, byteArrayOf()) }.error)
  }
}
