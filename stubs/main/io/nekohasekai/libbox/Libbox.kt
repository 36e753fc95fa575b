// Stand-in for libbox (io.nekohasekai.libbox), the native Go engine that no registry here serves:
// it holds only the types and members that the project calls. This file: the config check and the
// command server, which opens the tunnel through the platform for the config's tun inbound.
package io.nekohasekai.libbox

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object Libbox {
  /** Throws unless the config is a JSON object whose inbounds and outbounds are typed objects. */
  @JvmStatic
  fun checkConfig(config: String) {
    val root = try {
      JSONObject(config)
    } catch (e: JSONException) {
      throw Exception("decode config: ${e.message}")
    }
    // Only inbounds and outbounds are checked, for shape; libbox decodes and checks the whole
    // config.
    for (key in listOf("inbounds", "outbounds")) {
      if (!root.has(key)) continue
      val entries = root.get(key) as? JSONArray ?: throw Exception("$key: must be an array")
      for (i in 0 until entries.length()) {
        val entry = entries.get(i) as? JSONObject ?: throw Exception("$key[$i]: must be an object")
        if (entry.opt("type") !is String) throw Exception("$key[$i]: missing type")
      }
    }
  }
}

class CommandServer(handler: CommandServerHandler, private val platform: PlatformInterface) {
  private var started = false

  fun start() {
    started = true
  }

  /** Checks the config and opens the tunnel of its tun inbound; a reload opens it again. */
  fun startOrReloadService(config: String, options: OverrideOptions) {
    if (!started) throw Exception("command server is not started")
    Libbox.checkConfig(config)
    val inbounds = JSONObject(config).optJSONArray("inbounds") ?: JSONArray()
    for (i in 0 until inbounds.length()) {
      val inbound = inbounds.getJSONObject(i)
      if (inbound.getString("type") == "tun") {
        platform.openTun(TunOptions(inbound))
        return
      }
    }
  }

  /**
   * Does nothing here; libbox's closeService stops the running service.
   */
  fun closeService() = Unit

  fun close() {
    started = false
  }
}
