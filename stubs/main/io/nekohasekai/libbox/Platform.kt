// Stand-in for libbox's platform types (see Libbox.kt): the interfaces that the project implements
// or calls, the data holders it sets or reads, and the types named only in signatures.
package io.nekohasekai.libbox

interface PlatformInterface {
  fun autoDetectInterfaceControl(fd: Int)
  fun checkPlatformShell()
  fun clearDNSCache()
  fun closeDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
  fun closeNeighborMonitor(listener: NeighborUpdateListener)
  fun createBridge(options: BridgeOptions): BridgeSession
  fun findConnectionOwner(
    ipProtocol: Int,
    sourceAddress: String,
    sourcePort: Int,
    destinationAddress: String,
    destinationPort: Int
  ): ConnectionOwner
  fun getInterfaces(): NetworkInterfaceIterator
  fun includeAllNetworks(): Boolean
  fun localDNSTransport(): LocalDNSTransport
  fun lookupSFTPServer(): String
  fun lookupUser(userName: String): PlatformUser
  fun openShellSession(
    user: PlatformUser,
    command: String,
    arguments: StringIterator,
    directory: String,
    width: Int,
    height: Int
  ): ShellSession
  fun openTun(options: TunOptions): Int
  fun readSystemSSHHostKey(): String
  fun readWIFIState(): WIFIState?
  fun registerMyInterface(name: String)
  fun sendNotification(notification: Notification)
  fun startDefaultInterfaceMonitor(listener: InterfaceUpdateListener)
  fun startNeighborMonitor(listener: NeighborUpdateListener)
  fun tailscaleHostname(): String
  fun underNetworkExtension(): Boolean
  fun usePlatformAutoDetectInterfaceControl(): Boolean
  fun usePlatformBridge(): Boolean
  fun usePlatformShell(): Boolean
  fun useProcFS(): Boolean
}

interface CommandServerHandler {
  fun connectSSHAgent(): Int
  fun getSystemProxyStatus(): SystemProxyStatus
  fun serviceReload()
  fun serviceStop()
  fun setSystemProxyEnabled(enabled: Boolean)
  fun triggerNativeCrash()
  fun writeDebugMessage(message: String?)
}

interface LocalDNSTransport {
  fun exchange(ctx: ExchangeContext, message: ByteArray)
  fun lookup(ctx: ExchangeContext, network: String, domain: String)
  fun raw(): Boolean
}

/** Keeps the outcome that the platform reports and the cancel handler it gives. */
class ExchangeContext {
  var answer: String? = null
  var rawAnswer: ByteArray? = null
  var error: Int? = null
  var errno: Int? = null
  var cancelHandler: Func? = null

  fun success(result: String) {
    answer = result
  }

  fun rawSuccess(result: ByteArray) {
    rawAnswer = result
  }

  fun errorCode(code: Int) {
    error = code
  }

  fun errnoCode(code: Int) {
    errno = code
  }

  /**
   * Nothing in this stub ever calls the stored handler, whereas libbox calls it when the query is
   * cancelled.
   */
  fun onCancel(handler: Func) {
    cancelHandler = handler
  }
}

interface Func {
  fun invoke()
}

interface InterfaceUpdateListener {
  fun updateDefaultInterface(name: String, index: Int, isExpensive: Boolean, isConstrained: Boolean)
}

interface NeighborUpdateListener

interface StringIterator {
  fun hasNext(): Boolean
  fun len(): Int
  fun next(): String
}

interface NetworkInterfaceIterator {
  fun hasNext(): Boolean
  fun next(): NetworkInterface
}

class NetworkInterface {
  var name: String = ""
  var index: Int = 0
  var mtu: Int = 0
  var addresses: StringIterator? = null
  var dnsServer: StringIterator? = null
  var type: Int = 0
  var flags: Int = 0
  var metered: Boolean = false
}

class ConnectionOwner {
  var userId: Int = 0
  var userName: String = ""
  var androidPackageNames: StringIterator? = null
}

class SystemProxyStatus {
  var available: Boolean = false
  var enabled: Boolean = false
}

class Notification(val title: String, val body: String)

class OverrideOptions

class BridgeOptions

class BridgeSession

class PlatformUser

class ShellSession

class WIFIState
