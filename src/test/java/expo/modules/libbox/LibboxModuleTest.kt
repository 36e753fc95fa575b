/*
 * Checks the module's functions through Harness, which loads it as the host would; VPN consent is
 * faked with ShadowVpnService.setPrepareResult, where null means granted. requestVpnPermission
 * settles only when the activity result for its request code arrives, so tests idle the main
 * looper, then feed that result.
 */
package expo.modules.libbox

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.os.Looper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class LibboxModuleTest {
  private val config = """{"inbounds":[{"type":"tun","address":["10.7.0.1/30"]}]}"""
  private lateinit var harness: Harness

  @Before
  fun setUp() {
    harness = Harness()
  }

  @After
  fun tearDown() {
    harness.host.destroy()
  }

  @Test
  fun statusAndPermissionFollowTheService() {
    assertEquals("ExpoLibbox", harness.host.name)
    assertEquals(LibboxVpnService.statusMap, harness.host.call("getStatus"))
    // Without setPrepareResult(null), permission reads as missing.
    assertEquals(false, harness.host.call("isVpnPermissionGranted"))
    ShadowVpnService.setPrepareResult(null)
    assertEquals(true, harness.host.call("isVpnPermissionGranted"))
  }

  @Test
  fun requestVpnPermissionSettlesFromTheActivityResult() {
    val first = harness.host.callAsync("requestVpnPermission")
    shadowOf(Looper.getMainLooper()).idle()
    // 0x1006 is the request code the module must launch consent with; activityResult below has to
    // match it.
    assertEquals(0x1006, shadowOf(harness.activity).nextStartedActivityForResult.requestCode)
    assertFalse(first.settled)

    val second = harness.host.callAsync("requestVpnPermission")
    // Only one request may wait at a time.
    assertEquals("E_PERMISSION_REQUEST_IN_PROGRESS", second.code)

    harness.host.activityResult(harness.activity, 0x1006, Activity.RESULT_OK, null)
    assertEquals(true, first.value)

    val pending = harness.host.callAsync("requestVpnPermission")
    // Destroying the module rejects the request that is still waiting.
    harness.host.destroy()
    assertEquals("E_MODULE_DESTROYED", pending.code)

    ShadowVpnService.setPrepareResult(null)
    // With consent already given, the request resolves at once without waiting for an activity.
    assertEquals(true, harness.host.callAsync("requestVpnPermission").value)
  }

  /**
   * Its startActivityForResult throws as Android does when no activity handles the intent.
   */
  class ConsentlessActivity : Activity() {
    override fun startActivityForResult(intent: Intent, requestCode: Int) =
      throw ActivityNotFoundException("no consent dialog")
  }

  @Test
  fun aFailedConsentLaunchRejectsAndFreesTheRequest() {
    harness.host.destroy()
    harness = Harness(ConsentlessActivity::class.java)
    // The second round shows a failed launch frees the request; a leftover one would be rejected
    // with E_PERMISSION_REQUEST_IN_PROGRESS instead.
    repeat(2) {
      val request = harness.host.callAsync("requestVpnPermission")
      shadowOf(Looper.getMainLooper()).idle()
      assertEquals("E_PERMISSION_REQUEST_FAILED: no consent dialog", "${request.code}: ${request.message}")
    }
  }

  @Test
  fun validateConfigChecksTheGivenOrStoredConfig() {
    assertEquals(true, harness.host.callAsync("validateConfig", config).value)
    // A blank config validates the stored one, and the file must exist afterwards.
    assertEquals(true, harness.host.callAsync("validateConfig", " ").value)
    assertTrue(harness.app.filesDir.resolve("libbox-config.json").exists())

    val broken = harness.host.callAsync("validateConfig", """{"outbounds":{}}""")
    // The message comes from Libbox.checkConfig, passed through unchanged.
    assertEquals("outbounds: must be an array", broken.message)
  }

  @Test
  fun startNeedsPermissionAndReloadARunningService() {
    assertEquals("android: missing VPN permission", harness.host.callAsync("start", config).message)
    // reload is refused when no service runs, even with a config.
    assertEquals("android: libbox service is not running", harness.host.callAsync("reload", config).message)

    ShadowVpnService.setPrepareResult(null)
    assertEquals(true, harness.host.callAsync("start", config).value)
    val intent: Intent = shadowOf(harness.app).peekNextStartedService()
    // The config reaches the service as this extra on the start intent.
    assertEquals(config, intent.getStringExtra("expo.modules.libbox.extra.CONFIG"))
  }

  @Test
  fun stopReachesTheRunningServiceAndEventsEndWithTheModule() {
    ShadowVpnService.setPrepareResult(null)
    harness.host.callAsync("start", config)
    harness.runService()
    harness.await { "running" in harness.statuses() }

    assertEquals(true, harness.host.callAsync("stop").value)
    shadowOf(Looper.getMainLooper()).idle()
    harness.await { "stopped" in harness.statuses() }

    harness.host.destroy()
    // After destroy, sendLog must no longer reach the listener.
    LibboxModule.sendLog("after destroy")
    assertFalse(harness.events.contains("log after destroy"))
  }
}
