// Stand-in for the device's VPN, which does not run under Robolectric: shadows of
// VpnService.Builder and of what VpnService.protect calls, registered for every run in robolectric.properties.
// The builder keeps what it is given in its own config, as on a device; establish() hands out a
// real open descriptor and keeps that config in lastConfig.
package stubs.android

import android.net.VpnService
import android.os.ParcelFileDescriptor
import com.android.internal.net.NetworkUtilsInternal
import com.android.internal.net.VpnConfig
import java.io.File
import java.net.InetAddress
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.util.ReflectionHelpers

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
  @RealObject
  private lateinit var builder: VpnService.Builder

  // The platform parses these with InetAddress.parseNumericAddress, which the JVM lacks.
  @Implementation
  fun addAddress(address: String, prefixLength: Int): VpnService.Builder =
    builder.addAddress(InetAddress.getByName(address), prefixLength)

  @Implementation
  fun addRoute(address: String, prefixLength: Int): VpnService.Builder =
    builder.addRoute(InetAddress.getByName(address), prefixLength)

  /**
   * InetAddress.getByName also looks up host names, which Android's builder rejects, as it takes
   * only numeric addresses.
   */
  @Implementation
  fun addDnsServer(address: String): VpnService.Builder =
    builder.addDnsServer(InetAddress.getByName(address))

  /**
   * Android's establish returns null when the app is not prepared as a VPN; this always returns a
   * descriptor, open on /dev/null.
   */
  @Implementation
  fun establish(): ParcelFileDescriptor {
    val config = ReflectionHelpers.getField<VpnConfig>(builder, "mConfig")
    config.addresses = ReflectionHelpers.getField(builder, "mAddresses")
    config.routes = ReflectionHelpers.getField(builder, "mRoutes")
    lastConfig = config
    return ParcelFileDescriptor.open(File("/dev/null"), ParcelFileDescriptor.MODE_READ_WRITE)
  }

  companion object {
    /** The config of the last tunnel established. */
    @JvmStatic
    var lastConfig: VpnConfig? = null
  }
}

// VpnService.protect(int) hands the socket to this class.
@Implements(value = NetworkUtilsInternal::class, isInAndroidSdk = false)
class ShadowVpnProtect {
  companion object {
    /** A socket is protected when it is an open descriptor of this process. */
    @Implementation
    @JvmStatic
    fun protectFromVpn(fd: Int): Boolean = File("/proc/self/fd/$fd").exists()
  }
}
