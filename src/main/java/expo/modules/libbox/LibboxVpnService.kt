/*
 * Runs a VPN as an Android foreground service backed by a libbox CommandServer. The companion
 * helpers send start or reload intents, or a stop broadcast limited to this package.
 * onStartCommand, the stop receiver and onRevoke pass the work to one single-thread executor, so
 * starts and stops run one at a time in arrival order. startVpn creates the command server once
 * and reloads it afterwards, and the server calls back into openTunFd, serviceReload and
 * serviceStop. Status lives in companion fields, and every change goes through updateStatus, which
 * refreshes the notification and reports to LibboxModule.
 */
package expo.modules.libbox

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.IpPrefix
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.content.ContextCompat
import app.network.ConfigStore
import app.network.VpnPlatformInterface
import io.nekohasekai.libbox.CommandServer
import io.nekohasekai.libbox.CommandServerHandler
import io.nekohasekai.libbox.Libbox
import io.nekohasekai.libbox.OverrideOptions
import io.nekohasekai.libbox.RoutePrefix
import io.nekohasekai.libbox.SystemProxyStatus
import io.nekohasekai.libbox.TunOptions
import java.net.InetAddress
import java.util.concurrent.Executors

class LibboxVpnService : VpnService(), CommandServerHandler {
  companion object {
    private const val notificationId = 4101
    private const val notificationChannelId = "libbox-vpn"

    private const val notificationTitle = "vpn.example(contact@mail.example)"

    private const val actionStart = "expo.modules.libbox.action.START"
    private const val actionStop = "expo.modules.libbox.action.STOP"
    private const val actionReload = "expo.modules.libbox.action.RELOAD"
    private const val extraConfig = "expo.modules.libbox.extra.CONFIG"

    /**
     * Kept in the companion so callers without a service instance can read it; the code uses
     * "stopped", "starting", "running", "stopping" and "error".
     */
    @Volatile
    private var status = "stopped"

    @Volatile
    private var statusMessage: String? = null

    /**
     * A start still in progress already counts as active.
     */
    val isActive: Boolean
      get() = status == "starting" || status == "running"

    val statusMap: Map<String, String?>
      get() = mapOf("status" to status, "message" to statusMessage)

    /**
     * Without a config extra, startVpn falls back to the last or stored config. On Android O and
     * later the intent must go through startForegroundService, which is why onStartCommand calls
     * startForeground before handing off.
     */
    fun start(context: Context, config: String?) {
      val intent =
        Intent(context, LibboxVpnService::class.java)
          .setAction(actionStart)
      if (config != null) {
        intent.putExtra(extraConfig, config)
      }
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        context.startForegroundService(intent)
      } else {
        context.startService(intent)
      }
    }

    /**
     * A broadcast rather than an intent, so stopping never launches the service; when no instance
     * is running, no receiver is registered and nothing happens.
     */
    fun stop(context: Context) {
      context.sendBroadcast(Intent(actionStop).setPackage(context.packageName))
    }

    fun reload(context: Context, config: String?) {
      val intent =
        Intent(context, LibboxVpnService::class.java)
          .setAction(actionReload)
      if (config != null) {
        intent.putExtra(extraConfig, config)
      }
      // Reload goes through the same onStartCommand path as start, including the foreground
      // notification.
      context.startService(intent)
    }
  }

  /**
   * Being single-threaded is what serializes startVpn and stopVpn.
   */
  private val executor = Executors.newSingleThreadExecutor()
  /**
   * Built only when the first CommandServer is created.
   */
  private val platformInterface = lazy { VpnPlatformInterface(this) }
  private val lock = Any()

  @Volatile
  private var commandServer: CommandServer? = null

  /**
   * Set only after a successful start, so serviceReload and fallback starts never reuse a config
   * that failed.
   */
  @Volatile
  private var lastConfig: String? = null
  private var receiverRegistered = false

  /** The last start id Android delivered; a stop passes the one it was queued under to stopSelf. */
  @Volatile
  private var lastStartId = 0

  @Volatile
  private var tunInterface: ParcelFileDescriptor? = null

  /**
   * Captures lastStartId when the broadcast arrives, so a start queued later keeps the service
   * alive through stopSelf(startId).
   */
  private val stopReceiver = object : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
      if (intent.action == actionStop) {
        val startId = lastStartId
        executor.execute { stopVpn(startId) }
      }
    }
  }

  override fun onCreate() {
    super.onCreate()
    createNotificationChannel()
    ContextCompat.registerReceiver(
      this,
      stopReceiver,
      IntentFilter(actionStop),
      ContextCompat.RECEIVER_NOT_EXPORTED
    )
    receiverRegistered = true
  }

  override fun onDestroy() {
    // Guards against unregistering a receiver that was never registered.
    if (receiverRegistered) {
      unregisterReceiver(stopReceiver)
      receiverRegistered = false
    }
    closeCommandServer()
    executor.shutdownNow()
    // Keeps an "error" status so callers can still read the failure message after a failed start
    // destroys the service.
    if (status != "error") {
      updateStatus("stopped", null)
    }
    super.onDestroy()
  }

  /**
   * Android calls this when VPN permission is withdrawn; it takes the same queued stop path as a
   * broadcast.
   */
  override fun onRevoke() {
    val startId = lastStartId
    executor.execute { stopVpn(startId) }
  }

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // Recorded before dispatch so a later broadcast stop or revoke uses the newest id.
    lastStartId = startId
    // A missing action is handled like a start request.
    when (intent?.action) {
      actionStop -> {
        executor.execute { stopVpn(startId) }
        return START_NOT_STICKY
      }

      null, actionStart, actionReload -> Unit
      else -> return START_NOT_STICKY
    }

    // Runs on the main thread before the queued work, so the foreground requirement is met even
    // while startVpn waits behind a stop.
    startForeground(notificationId, buildNotification("Connecting"))
    val config = intent?.getStringExtra(extraConfig)
    executor.execute { startVpn(config) }
    return START_NOT_STICKY
  }

  override fun connectSSHAgent(): Int = -1

  /**
   * Reports the system proxy as unavailable; setSystemProxyEnabled below does nothing.
   */
  override fun getSystemProxyStatus(): SystemProxyStatus =
    SystemProxyStatus().apply {
      available = false
      enabled = false
    }

  /**
   * A non-null prepare result means the user has not granted VPN consent, so the builder is never
   * used. The descriptor stays owned by the service in tunInterface, and only its integer fd goes
   * to libbox.
   */
  fun openTunFd(options: TunOptions): Int {
    if (prepare(this) != null) {
      throw IllegalStateException("android: missing VPN permission")
    }

    val builder = Builder()
      .setSession("my-app libbox")
      .setMtu(options.mtu)

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      builder.setMetered(false)
    }

    addAddresses(builder, options)
    // Without autoRoute the interface gets addresses and an optional HTTP proxy, but no DNS,
    // routes or per-app filter.
    if (options.autoRoute) {
      addDnsServers(builder, options)
      addRoutes(builder, options)
      applyPackageFilter(builder, options)
    }
    configureHttpProxy(builder, options)

    val descriptor =
      builder.establish()
        ?: throw IllegalStateException("android: VPN interface could not be established")
    synchronized(lock) {
      // A reload opens a new interface, so the previous descriptor is closed here under the same
      // lock closeTunInterface uses.
      tunInterface?.close()
      tunInterface = descriptor
    }
    return descriptor.fd
  }

  override fun serviceReload() {
    // Does nothing until some start has succeeded.
    val config = lastConfig ?: return
    executor.execute { startVpn(config) }
  }

  override fun serviceStop() {
    // Closes only the tun interface; the command server stays open. During stopVpn the status is
    // "stopping", and stopVpn sets "stopped" itself.
    closeTunInterface()
    if (status != "stopping") {
      updateStatus("stopped", null)
    }
  }

  override fun setSystemProxyEnabled(enabled: Boolean) = Unit

  override fun triggerNativeCrash() {
    writeDebugMessage("native crash request ignored")
  }

  override fun writeDebugMessage(message: String?) {
    val safeMessage = message.orEmpty()
    Log.d("libbox", safeMessage)
    LibboxModule.sendLog(safeMessage)
  }

  private fun startVpn(requestedConfig: String?) {
    // Blank requests fall back to the last config, then to the stored one.
    val config = requestedConfig?.takeIf { it.isNotBlank() } ?: lastConfig ?: ConfigStore.loadDefault(this)
    updateStatus("starting", null)

    try {
      // checkConfig throws on an invalid config before any server is touched, so the catch block
      // handles it.
      ConfigStore.prepare(this)
      Libbox.checkConfig(config)
      val server = commandServer
      if (server != null) {
        // An existing server reloads in place; a new one must be started before it can load a
        // service.
        server.startOrReloadService(config, OverrideOptions())
      } else {
        val nextServer = CommandServer(this, platformInterface.value)
        commandServer = nextServer
        nextServer.start()
        nextServer.startOrReloadService(config, OverrideOptions())
      }
      lastConfig = config
      updateStatus("running", null)
    } catch (throwable: Throwable) {
      // Falls back to the class name when the message is null, e.g. "NullPointerException".
      val message = throwable.message ?: throwable.javaClass.simpleName
      writeDebugMessage("libbox start failed: $message")
      closeCommandServer()
      // The error notification posted here is removed right after by stopForeground(true).
      updateStatus("error", message)
      @Suppress("DEPRECATION")
      stopForeground(true)
      // Unlike stopVpn, no start id is passed, so the service stops even if more starts are
      // queued.
      stopSelf()
    }
  }

  private fun stopVpn(startId: Int) {
    updateStatus("stopping", null)
    closeCommandServer()
    updateStatus("stopped", null)
    @Suppress("DEPRECATION")
    stopForeground(true)
    // Android keeps the service when a start arrived after this stop was queued; that start runs
    // next.
    stopSelf(startId)
  }

  /**
   * Each configured IPv4 and IPv6 address is added with its own prefix length.
   */
  private fun addAddresses(builder: Builder, options: TunOptions) {
    val inet4Address = options.inet4Address
    while (inet4Address.hasNext()) {
      val address = inet4Address.next()
      builder.addAddress(address.address(), address.prefix())
    }
    val inet6Address = options.inet6Address
    while (inet6Address.hasNext()) {
      val address = inet6Address.next()
      builder.addAddress(address.address(), address.prefix())
    }
  }

  private fun addDnsServers(builder: Builder, options: TunOptions) {
    // A null dnsMode does not equal "disabled", so its servers are still added.
    if (options.dnsMode?.value != "disabled") {
      val dnsServers = options.dnsServerAddress
      while (dnsServers.hasNext()) {
        builder.addDnsServer(dnsServers.next())
      }
    }
  }

  private fun configureHttpProxy(builder: Builder, options: TunOptions) {
    // setHttpProxy needs Android Q, so on older versions the proxy is skipped silently.
    if (!options.isHTTPProxyEnabled || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return
    }

    val bypassDomains = ArrayList<String>()
    val iterator = options.httpProxyBypassDomain
    while (iterator.hasNext()) {
      bypassDomains.add(iterator.next())
    }
    builder.setHttpProxy(
      ProxyInfo.buildDirectProxy(
        options.httpProxyServer,
        options.httpProxyServerPort,
        bypassDomains
      )
    )
  }

  /**
   * Each package failure is logged and skipped, e.g. a package that is not installed, so one bad
   * name does not stop the interface from being built.
   */
  private fun applyPackageFilter(builder: Builder, options: TunOptions) {
    val includePackages = options.includePackage
    while (includePackages.hasNext()) {
      val packageName = includePackages.next()
      runCatching {
        builder.addAllowedApplication(packageName)
      }.onFailure { throwable ->
        writeDebugMessage("failed to allow application $packageName: ${throwable.message}")
      }
    }
    val excludedPackages = options.excludePackage
    while (excludedPackages.hasNext()) {
      val packageName = excludedPackages.next()
      runCatching {
        builder.addDisallowedApplication(packageName)
      }.onFailure { throwable ->
        writeDebugMessage("failed to disallow application $packageName: ${throwable.message}")
      }
    }
  }

  private fun addRoutes(builder: Builder, options: TunOptions) {
    // IpPrefix routes and excludeRoute need Android 13 (Tiramisu); older versions use address
    // ranges, with no excludes and no default route.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      val inet4Routes = options.inet4RouteAddress
      if (inet4Routes.hasNext()) {
        while (inet4Routes.hasNext()) {
          builder.addRoute(toIpPrefix(inet4Routes.next()))
        }
      } else if (options.inet4Address.hasNext()) {
        // With IPv4 addresses but no IPv4 routes, all IPv4 traffic is routed; an IPv6-only setup
        // gets no IPv4 route at all.
        builder.addRoute("0.0.0.0", 0)
      }

      val inet6Routes = options.inet6RouteAddress
      if (inet6Routes.hasNext()) {
        while (inet6Routes.hasNext()) {
          builder.addRoute(toIpPrefix(inet6Routes.next()))
        }
      } else if (options.inet6Address.hasNext()) {
        builder.addRoute("::", 0)
      }

      val inet4Excludes = options.inet4RouteExcludeAddress
      while (inet4Excludes.hasNext()) {
        builder.excludeRoute(toIpPrefix(inet4Excludes.next()))
      }

      val inet6Excludes = options.inet6RouteExcludeAddress
      while (inet6Excludes.hasNext()) {
        builder.excludeRoute(toIpPrefix(inet6Excludes.next()))
      }
    } else {
      val inet4Routes = options.inet4RouteRange
      while (inet4Routes.hasNext()) {
        val route = inet4Routes.next()
        builder.addRoute(route.address(), route.prefix())
      }

      val inet6Routes = options.inet6RouteRange
      while (inet6Routes.hasNext()) {
        val route = inet6Routes.next()
        builder.addRoute(route.address(), route.prefix())
      }
    }
  }

  private fun toIpPrefix(prefix: RoutePrefix): IpPrefix =
    IpPrefix(InetAddress.getByName(prefix.address()), prefix.prefix())

  private fun updateStatus(nextStatus: String, message: String?) {
    status = nextStatus
    statusMessage = message
    // "stopped" posts no notification because the service is leaving the foreground. Every other
    // status maps to a text, e.g. "error" with message "timeout" shows "timeout".
    if (nextStatus != "stopped") {
      val text = when (nextStatus) {
        "running" -> "Connected"
        "stopping" -> "Disconnecting"
        "error" -> message ?: "Error"
        else -> "Connecting"
      }
      // A failing startForeground must not block the status report that follows.
      runCatching {
        startForeground(notificationId, buildNotification(text))
      }
    }
    LibboxModule.sendStatusChange(nextStatus, message)
  }

  private fun buildNotification(text: String): Notification {
    // When the app has no launch intent, the notification has no tap action.
    val launchIntent = packageManager.getLaunchIntentForPackage(packageName)
    val pendingIntent =
      launchIntent?.let {
        PendingIntent.getActivity(
          this,
          0,
          it,
          PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
      }
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, notificationChannelId)
    } else {
      @Suppress("DEPRECATION")
      Notification.Builder(this)
    }
    builder
      .setContentTitle(notificationTitle)
      .setContentText(text)
      .setSmallIcon(android.R.drawable.stat_sys_warning)
      .setOngoing(true)
      .setCategory(Notification.CATEGORY_SERVICE)
    if (pendingIntent != null) {
      builder.setContentIntent(pendingIntent)
    }
    return builder.build()
  }

  private fun closeCommandServer() {
    // The server is taken out and cleared under the lock, so when two callers race, only one of
    // them closes it.
    val serverToClose: CommandServer?
    synchronized(lock) {
      serverToClose = commandServer
      commandServer = null
    }
    // The tun interface is closed before the service, and failures from either close are
    // swallowed.
    closeTunInterface()
    runCatching { serverToClose?.closeService() }
    runCatching { serverToClose?.close() }
  }

  private fun closeTunInterface() {
    synchronized(lock) {
      runCatching { tunInterface?.close() }
      tunInterface = null
    }
  }

  private fun createNotificationChannel() {
    // Notification channels exist only on Android O and later; IMPORTANCE_LOW keeps the ongoing
    // notification silent.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      return
    }
    val channel = NotificationChannel(
      notificationChannelId,
      "libbox VPN",
      NotificationManager.IMPORTANCE_LOW
    )
    getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
  }
}
