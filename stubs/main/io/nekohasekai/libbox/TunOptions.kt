// Stand-in for libbox's TunOptions (see Libbox.kt): read from the config's tun inbound by one
// plain mapping, every iterator fresh on each read.
//   mtu                      -> mtu (9000 when absent)
//   address ["a/n", ...]     -> inet4Address, inet6Address (split by family)
//   auto_route               -> autoRoute
//   route_address            -> inet4RouteAddress, inet6RouteAddress
//   route_exclude_address    -> inet4RouteExcludeAddress, inet6RouteExcludeAddress
//   include_package          -> includePackage; exclude_package -> excludePackage
//   platform.http_proxy      -> isHTTPProxyEnabled (enabled), httpProxyServer (server),
//                               httpProxyServerPort (server_port), httpProxyBypassDomain (bypass_domain)
//   dns_mode                 -> dnsMode (null when absent)
//   dnsServerAddress         -> the host of the first address of each family
//   inet4RouteRange, inet6RouteRange (below API 33) -> route_address of the family, or the whole
//                               family when it has an address and no route is given
package io.nekohasekai.libbox

import org.json.JSONObject

class TunOptions(private val inbound: JSONObject) {
  val mtu: Int get() = inbound.optInt("mtu", 9000)
  val autoRoute: Boolean get() = inbound.optBoolean("auto_route")
  val inet4Address: RoutePrefixIterator get() = prefixes("address", false)
  val inet6Address: RoutePrefixIterator get() = prefixes("address", true)
  val inet4RouteAddress: RoutePrefixIterator get() = prefixes("route_address", false)
  val inet6RouteAddress: RoutePrefixIterator get() = prefixes("route_address", true)
  val inet4RouteExcludeAddress: RoutePrefixIterator get() = prefixes("route_exclude_address", false)
  val inet6RouteExcludeAddress: RoutePrefixIterator get() = prefixes("route_exclude_address", true)
  val inet4RouteRange: RoutePrefixIterator get() = routeRange(false, "0.0.0.0")
  val inet6RouteRange: RoutePrefixIterator get() = routeRange(true, "::")
  val includePackage: StringIterator get() = Strings(strings(inbound, "include_package"))
  val excludePackage: StringIterator get() = Strings(strings(inbound, "exclude_package"))
  val dnsMode: DNSMode? get() = inbound.optString("dns_mode").ifEmpty { null }?.let { DNSMode(it) }
  val dnsServerAddress: StringIterator
    get() = Strings(listOf(false, true).mapNotNull { v6 -> addresses("address", v6).firstOrNull()?.address() })

  private val httpProxy: JSONObject
    get() = inbound.optJSONObject("platform")?.optJSONObject("http_proxy") ?: JSONObject()
  val isHTTPProxyEnabled: Boolean get() = httpProxy.optBoolean("enabled")
  val httpProxyServer: String get() = httpProxy.optString("server")
  val httpProxyServerPort: Int get() = httpProxy.optInt("server_port")
  val httpProxyBypassDomain: StringIterator get() = Strings(strings(httpProxy, "bypass_domain"))

  private fun strings(from: JSONObject, key: String): List<String> {
    val array = from.optJSONArray(key) ?: return emptyList()
    return (0 until array.length()).map { array.getString(it) }
  }

  private fun addresses(key: String, v6: Boolean): List<RoutePrefix> =
    strings(inbound, key).filter { it.contains(':') == v6 }.map { prefix ->
      RoutePrefix(prefix.substringBefore('/'), prefix.substringAfter('/').toInt())
    }

  private fun prefixes(key: String, v6: Boolean): RoutePrefixIterator = Prefixes(addresses(key, v6))

  private fun routeRange(v6: Boolean, anyAddress: String): RoutePrefixIterator {
    val routes = addresses("route_address", v6)
    return when {
      routes.isNotEmpty() -> Prefixes(routes)
      addresses("address", v6).isEmpty() -> Prefixes(emptyList())
      else -> Prefixes(listOf(RoutePrefix(anyAddress, 0)))
    }
  }

  private class Strings(private val items: List<String>) : StringIterator {
    private val iterator = items.iterator()
    override fun hasNext() = iterator.hasNext()
    override fun len() = items.size
    override fun next() = iterator.next()
  }

  private class Prefixes(items: List<RoutePrefix>) : RoutePrefixIterator {
    private val iterator = items.iterator()
    override fun hasNext() = iterator.hasNext()
    override fun next() = iterator.next()
  }
}

class DNSMode(val value: String)

class RoutePrefix(private val host: String, private val length: Int) {
  fun address(): String = host
  fun prefix(): Int = length
}

interface RoutePrefixIterator {
  fun hasNext(): Boolean
  fun next(): RoutePrefix
}
