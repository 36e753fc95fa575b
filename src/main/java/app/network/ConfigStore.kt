/*
 * prepare and loadDefault both resolve fileName under context.filesDir, and loadDefault falls back
 * to the same shippedConfig text itself, so reads give identical content whether or not prepare
 * has run yet.
 */
package app.network

import android.content.Context

import java.io.File

/**
 * Keeps the default libbox config in the app's files directory. Until one is stored, the shipped
 * default is used: one tun inbound and a direct outbound.
 */
object ConfigStore {
  private const val fileName = "libbox-config.json"

  private const val shippedConfig =
    """{"inbounds":[{"type":"tun","address":["172.19.0.1/30","fdfe:dcba:9876::1/126"],""" +
      """"auto_route":true}],"outbounds":[{"type":"direct"}]}"""

  /** Writes the shipped default when no config is stored yet. */
  fun prepare(context: Context) {
    val file = File(context.filesDir, fileName)
    // An existing file, edited or even empty, is never overwritten by the shipped text.
    if (!file.exists()) {
      file.writeText(shippedConfig)
    }
  }

  /** The stored config, or the shipped default while none is stored. */
  fun loadDefault(context: Context): String =
    File(context.filesDir, fileName).takeIf { it.exists() }?.readText() ?: shippedConfig
}
