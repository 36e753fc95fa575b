/*
 * Implements libbox's platform hooks on Android. The VPN service protects sockets and opens the
 * tun descriptor, ConnectivityManager supplies interface lists, default-network updates and
 * connection owners, and the local DNS transport resolves through DnsResolver on Android 10+ or
 * through blocking getAllByName before that. getInterfaces and notifyDefaultInterface both use the
 * name given to registerMyInterface to keep the tunnel's own interface out of their results.
 * defaultNetworkCallback holds the registered callback between start and close. Shell, bridge,
 * SFTP and user features throw IllegalStateException.
 */
package app.network

import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process
import android.system.Os
import android.system.OsConstants

import expo.modules.libbox.LibboxVpnService

import io.nekohasekai.libbox.BridgeOptions
import io.nekohasekai.libbox.BridgeSession
import io.nekohasekai.libbox.ConnectionOwner
import io.nekohasekai.libbox.ExchangeContext
import io.nekohasekai.libbox.InterfaceUpdateListener
import io.nekohasekai.libbox.LocalDNSTransport
import io.nekohasekai.libbox.NeighborUpdateListener
import io.nekohasekai.libbox.NetworkInterfaceIterator
import io.nekohasekai.libbox.Notification
import io.nekohasekai.libbox.PlatformInterface
import io.nekohasekai.libbox.PlatformUser
import io.nekohasekai.libbox.ShellSession
import io.nekohasekai.libbox.StringIterator
import io.nekohasekai.libbox.TunOptions
import io.nekohasekai.libbox.WIFIState

import kotlinx.coroutines.runBlocking

import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.NetworkInterface
import java.net.UnknownHostException
import java.util.concurrent.atomic.AtomicReference

// DNS response codes reported to libbox on failure.
internal const val DNS_ERROR_FAIL = 2
/**
 * Used when a name resolves to no address, when the system reports an unknown host, and on Android
 * 10+ when no network is found.
 */
internal const val DNS_ERROR_NO_SUCH_HOST = 3

class VpnPlatformInterface(
  private val vpnService: LibboxVpnService
) : PlatformInterface {

  /**
   * Null until registerMyInterface runs; while it is null, no interface is skipped by name,
   * because the names compared against it are never null.
   */
  private val myInterfaceName = AtomicReference<String?>(null)
  /**
   * getAndSet in closeDefaultInterfaceMonitor clears this field, so each stored callback is
   * unregistered at most once.
   */
  private val defaultNetworkCallback = AtomicReference<ConnectivityManager.NetworkCallback?>(null)
  private val localDnsTransport: LocalDNSTransport = object : LocalDNSTransport {
    // Prefers the first non-VPN Wi-Fi, cellular or ethernet network with internet, in allNetworks
    // order; otherwise falls back to activeNetwork, which may be a VPN or null.
    private fun findExchangeNetwork(): Network? {
      for (network in connectivityService.allNetworks) {
        if (isInternetCapable(connectivityService.getNetworkCapabilities(network))) {
          return network
        }
      }
      return connectivityService.activeNetwork
    }

    override fun exchange(ctx: ExchangeContext, message: ByteArray) {
      // rawQuery needs API 29; raw() reports false below it, and this guard answers
      // DNS_ERROR_FAIL.
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        ctx.errorCode(DNS_ERROR_FAIL)
        return
      }
      val network = findExchangeNetwork() ?: run {
        ctx.errorCode(DNS_ERROR_FAIL)
        return
      }
      // Blocks the calling thread until the answer callback resumes the coroutine or the cancel
      // handler cancels it.
      runBlocking {
        exchangeCoroutine(ctx, network, message)
      }
    }

    override fun lookup(ctx: ExchangeContext, network: String, domain: String) {
      val androidNetwork = findExchangeNetwork()
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        // Unlike exchange, a missing network here is reported as DNS_ERROR_NO_SUCH_HOST, not
        // DNS_ERROR_FAIL.
        if (androidNetwork == null) {
          ctx.errorCode(DNS_ERROR_NO_SUCH_HOST)
          return
        }
        runBlocking {
          lookupCoroutine(ctx, network, androidNetwork, domain)
        }
        return
      }
      // Before Android 10, the domain is resolved on the chosen network; if that throws for any
      // reason, including an unknown host, it is retried with the default resolver. Only an
      // UnknownHostException from the last attempt becomes DNS_ERROR_NO_SUCH_HOST, and other
      // failures become DNS_ERROR_FAIL.
      val addresses = try {
        if (androidNetwork != null) {
          try {
            androidNetwork.getAllByName(domain)
          } catch (_: Exception) {
            InetAddress.getAllByName(domain)
          }
        } else {
          InetAddress.getAllByName(domain)
        }
      } catch (_: UnknownHostException) {
        ctx.errorCode(DNS_ERROR_NO_SUCH_HOST)
        return
      } catch (_: Exception) {
        ctx.errorCode(DNS_ERROR_FAIL)
        return
      }
      // Uses the same newline-joined format as AddressAnswerCallback, so both paths hand libbox
      // the same text.
      val answer = addresses.mapNotNull { it.hostAddress }.joinToString("\n")
      if (answer.isEmpty()) {
        ctx.errorCode(DNS_ERROR_NO_SUCH_HOST)
        return
      }
      ctx.success(answer)
    }

    override fun raw(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
  }

  /**
   * A protected socket's traffic stays off the tunnel; a refusal is thrown so the caller sees the
   * failure.
   */
  override fun autoDetectInterfaceControl(fd: Int) {
    if (!vpnService.protect(fd)) {
      throw IllegalStateException("android: failed to protect socket")
    }
  }

  override fun checkPlatformShell() {
    throw IllegalStateException("android: platform shell is not supported")
  }

  override fun clearDNSCache() {
  }

  override fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
    // Clearing the field first means repeated closes unregister only once. Any exception from
    // unregistering is dropped, and the listener is not used.
    val callback = defaultNetworkCallback.getAndSet(null) ?: return
    runCatching {
      connectivityService.unregisterNetworkCallback(callback)
    }
  }

  override fun closeNeighborMonitor(listener: NeighborUpdateListener) {
  }

  override fun createBridge(options: BridgeOptions): BridgeSession {
    throw IllegalStateException("android: platform bridge is not supported")
  }

  override fun findConnectionOwner(
    ipProtocol: Int,
    sourceAddress: String,
    sourcePort: Int,
    destinationAddress: String,
    destinationPort: Int
  ): ConnectionOwner {
    // getConnectionOwnerUid exists only from API 29; useProcFS returns true on exactly the older
    // releases.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      throw IllegalStateException("android: connection owner lookup requires Android 10 or newer")
    }
    val uid = connectivityService.getConnectionOwnerUid(
      ipProtocol,
      InetSocketAddress(sourceAddress, sourcePort),
      InetSocketAddress(destinationAddress, destinationPort)
    )
    if (uid == Process.INVALID_UID) {
      throw IllegalStateException("android: connection owner not found")
    }

    // A shared UID can map to several packages. All of them are listed, userName is the first one
    // or empty, and a null package list becomes empty.
    val packages = vpnService.packageManager.getPackagesForUid(uid).orEmpty().toList()
    return ConnectionOwner().apply {
      userId = uid
      userName = packages.firstOrNull().orEmpty()
      androidPackageNames = ListStringIterator(packages)
    }
  }

  override fun getInterfaces(): NetworkInterfaceIterator {
    // Java interfaces supply MTU, addresses and flags. If enumeration fails, the list is empty and
    // LinkProperties values are used instead.
    val interfaces = runCatching {
      NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
    }.getOrDefault(emptyList())
    val items = ArrayList<io.nekohasekai.libbox.NetworkInterface>()
    val seen = HashSet<String>()

    for (network in connectivityService.allNetworks) {
      val linkProperties = connectivityService.getLinkProperties(network) ?: continue
      val interfaceName = linkProperties.interfaceName ?: continue
      // seen.add runs first, so a name shared by several networks is reported once, from the first
      // of them; the tunnel's own interface is skipped.
      if (!seen.add(interfaceName) || interfaceName == myInterfaceName.get()) continue

      val capabilities = connectivityService.getNetworkCapabilities(network) ?: continue
      // This excludes every VPN, not just this tunnel.
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue

      val networkInterface = interfaces.firstOrNull { it.name == interfaceName }
      val interfaceIndex = resolveInterfaceIndex(interfaceName)
      // An interface without a usable index is left out and noted in the debug log.
      if (interfaceIndex <= 0) {
        vpnService.writeDebugMessage(
          "android: unable to resolve network interface index for $interfaceName"
        )
        continue
      }
      items.add(
        io.nekohasekai.libbox.NetworkInterface().apply {
          name = interfaceName
          index = interfaceIndex
          // Falls back step by step: the Java MTU if positive, else the LinkProperties MTU if
          // positive, else 1500. For example, a Java error gives 0 and an unset link MTU of 0 then
          // gives 1500.
          mtu = runCatching { networkInterface?.mtu ?: 0 }.getOrDefault(0)
            .takeIf { it > 0 }
            ?: linkProperties.mtu.takeIf { it > 0 }
            ?: 1500
          addresses = ListStringIterator(
            networkInterface?.interfaceAddresses?.mapNotNull { interfaceAddress ->
              interfaceAddress.address?.let { formatAddress(it) + "/${interfaceAddress.networkPrefixLength}" }
            } ?: linkProperties.linkAddresses.mapNotNull { linkAddress ->
              linkAddress.address?.let { formatAddress(it) + "/${linkAddress.prefixLength}" }
            }
          )
          // Scope suffixes are cut, so "fe80::1%wlan0" becomes "fe80::1".
          dnsServer = ListStringIterator(
            linkProperties.dnsServers.mapNotNull { dnsAddress ->
              dnsAddress.hostAddress?.substringBefore('%')
            }
          )
          type = resolveInterfaceType(capabilities)
          flags = buildInterfaceFlags(networkInterface, capabilities)
          metered = !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
        }
      )
    }
    return ListNetworkInterfaceIterator(items)
  }

  override fun includeAllNetworks(): Boolean = false

  override fun localDNSTransport(): LocalDNSTransport = localDnsTransport

  override fun lookupSFTPServer(): String {
    throw IllegalStateException("android: SFTP server is not supported")
  }

  override fun lookupUser(userName: String): PlatformUser {
    throw IllegalStateException("android: platform users are not supported")
  }

  override fun openShellSession(
    user: PlatformUser,
    command: String,
    arguments: StringIterator,
    directory: String,
    width: Int,
    height: Int
  ): ShellSession {
    throw IllegalStateException("android: platform shell is not supported")
  }

  override fun openTun(options: TunOptions): Int = vpnService.openTunFd(options)

  override fun readSystemSSHHostKey(): String {
    throw IllegalStateException("android: system SSH host key is not supported")
  }

  override fun readWIFIState(): WIFIState? = null

  override fun registerMyInterface(name: String) {
    myInterfaceName.set(name)
  }

  override fun sendNotification(notification: Notification) {
    vpnService.writeDebugMessage("${notification.title}: ${notification.body}")
  }

  override fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener) {
    // Closing first keeps at most one callback registered. The callback is stored before it is
    // registered, so a later close can find it.
    closeDefaultInterfaceMonitor(listener)
    val callback = object : ConnectivityManager.NetworkCallback() {
      override fun onAvailable(network: Network) {
        notifyDefaultInterface(listener, network)
      }

      override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        notifyDefaultInterface(listener, network)
      }

      override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
        notifyDefaultInterface(listener, network)
      }

      // The lost network can no longer be used, so another one is looked up; if none exists, the
      // listener gets no update.
      override fun onLost(network: Network) {
        findDefaultNetwork()?.let { notifyDefaultInterface(listener, it) }
      }
    }
    defaultNetworkCallback.set(callback)
    connectivityService.registerDefaultNetworkCallback(callback)
  }

  override fun startNeighborMonitor(listener: NeighborUpdateListener) {
  }

  /**
   * trim drops the joining space when either part is empty.
   */
  override fun tailscaleHostname(): String = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

  override fun underNetworkExtension(): Boolean = false

  override fun usePlatformAutoDetectInterfaceControl(): Boolean = true

  override fun usePlatformBridge(): Boolean = false

  override fun usePlatformShell(): Boolean = false

  /**
   * True exactly below API 29, where findConnectionOwner throws.
   */
  override fun useProcFS(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q

  private val connectivityService: ConnectivityManager
    get() = vpnService.getSystemService(ConnectivityManager::class.java)

  /**
   * The first pass takes an internet-capable physical network, as findExchangeNetwork does. The
   * second accepts any non-VPN network with an interface name, such as Wi-Fi without internet.
   * Returns null when neither pass matches.
   */
  private fun findDefaultNetwork(): Network? {
    for (network in connectivityService.allNetworks) {
      if (isInternetCapable(connectivityService.getNetworkCapabilities(network))) {
        return network
      }
    }
    for (network in connectivityService.allNetworks) {
      val capabilities = connectivityService.getNetworkCapabilities(network) ?: continue
      if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
      if (connectivityService.getLinkProperties(network)?.interfaceName != null) {
        return network
      }
    }
    return null
  }

  /**
   * Tries the Java interface index, then if_nametoindex. Any failure gives 0, which callers treat
   * as unresolved, as they do any value of 0 or less.
   */
  private fun resolveInterfaceIndex(interfaceName: String): Int {
    val androidIndex = runCatching {
      NetworkInterface.getByName(interfaceName)?.index ?: 0
    }.getOrDefault(0)
    if (androidIndex > 0) {
      return androidIndex
    }

    return runCatching {
      Os.if_nametoindex(interfaceName)
    }.getOrDefault(0)
  }

  private fun buildInterfaceFlags(
    networkInterface: NetworkInterface?,
    capabilities: NetworkCapabilities
  ): Int {
    var flags = 0
    // UP and RUNNING follow the INTERNET capability, not the link's actual state.
    if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
      flags = flags or OsConstants.IFF_UP or OsConstants.IFF_RUNNING
    }
    if (networkInterface != null) {
      if (networkInterface.isLoopback) {
        flags = flags or OsConstants.IFF_LOOPBACK
      }
      if (networkInterface.isPointToPoint) {
        flags = flags or OsConstants.IFF_POINTOPOINT
      }
      if (networkInterface.supportsMulticast()) {
        flags = flags or OsConstants.IFF_MULTICAST
      }
    } else {
      // Without a Java interface, multicast support is assumed.
      flags = flags or OsConstants.IFF_MULTICAST
    }
    return flags
  }

  private fun formatAddress(address: InetAddress): String {
    // Rebuilding an IPv6 address from its raw bytes drops any scope id, and substringBefore
    // removes any "%" suffix that remains.
    val normalizedAddress = when (address) {
      is Inet6Address -> InetAddress.getByAddress(address.address).hostAddress.orEmpty()
      else -> address.hostAddress.orEmpty()
    }
    return normalizedAddress.substringBefore('%')
  }

  // libbox interface type codes: 0 wifi, 1 cellular, 2 ethernet, 3 other.
  private fun resolveInterfaceType(capabilities: NetworkCapabilities): Int {
    // Order matters: a network with both Wi-Fi and cellular transports is reported as 0.
    return when {
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 0
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 1
      capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 2
      else -> 3
    }
  }

  private fun notifyDefaultInterface(listener: InterfaceUpdateListener, network: Network) {
    val capabilities = connectivityService.getNetworkCapabilities(network) ?: return
    // If the callback reports a VPN network, the one from findDefaultNetwork is used instead; if
    // there is none, no update is sent.
    val validNetwork = when {
      !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> network
      else -> findDefaultNetwork()
    } ?: return

    val linkProperties = connectivityService.getLinkProperties(validNetwork) ?: return
    val interfaceName = linkProperties.interfaceName ?: return
    if (interfaceName == myInterfaceName.get()) {
      return
    }
    // Capabilities are read again for the chosen network, which may differ from the one the
    // callback reported.
    val networkCapabilities = connectivityService.getNetworkCapabilities(validNetwork) ?: return
    if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
      return
    }
    val interfaceIndex = resolveInterfaceIndex(interfaceName)
    if (interfaceIndex <= 0) {
      vpnService.writeDebugMessage(
        "android: unable to resolve default network interface index for $interfaceName"
      )
      return
    }
    listener.updateDefaultInterface(
      interfaceName,
      interfaceIndex,
      !networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED),
      false
    )
  }

  private companion object {
    /**
     * Null capabilities count as not capable. VPNs, and networks with none of the Wi-Fi, cellular
     * or ethernet transports, are rejected.
     */
    private fun isInternetCapable(capabilities: NetworkCapabilities?): Boolean {
      return capabilities != null &&
        !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) &&
        capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
        (
          capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ||
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
          )
    }
  }
}
