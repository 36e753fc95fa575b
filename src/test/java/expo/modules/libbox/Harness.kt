/*
 * Loads LibboxModule into ModuleHost with a listener that flattens each event into one string,
 * then runs its OnCreate. events is a synchronized list since reports may arrive from other
 * threads while a test polls it through await.
 */
package expo.modules.libbox

import android.app.Activity
import android.app.Application
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.ModuleHost
import java.util.Collections
import org.junit.Assert.fail
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/**
 * LibboxModule loaded through the Expo stand-in, as the host loads it, with the events it sends
 * ("running", "error: message", "log message"); the service runs as Android would run it.
 */
class Harness(activityClass: Class<out Activity> = Activity::class.java) {
  val app: Application = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(activityClass).setup().get()
  val events: MutableList<String> = Collections.synchronizedList(ArrayList())
  /**
   * onLog becomes "log <message>"; any other event joins status and message with ": ", dropping a
   * null one, so status "error" with message "m" reads "error: m".
   */
  val host = ModuleHost(LibboxModule(), AppContext(app, activity)) { name, body ->
    events.add(
      if (name == "onLog") "log ${body["message"]}"
      else listOfNotNull(body["status"], body["message"]).joinToString(": ")
    )
  }.apply { create() }

  /** Creates the service for the next intent the module sent, as Android does. */
  fun runService(): ServiceController<LibboxVpnService> =
    Robolectric.buildService(LibboxVpnService::class.java, shadowOf(app).nextStartedService)
      .create()
      .startCommand(0, 1)

  fun await(condition: () -> Boolean) {
    // 500 tries 10 ms apart give about 5 s before failing.
    repeat(500) {
      if (condition()) return
      Thread.sleep(10)
    }
    fail("timed out; events: $events")
  }

  /**
   * Iterating a synchronized list needs its lock, hence the block.
   */
  fun statuses() = synchronized(events) { events.filterNot { it.startsWith("log ") } }
}
