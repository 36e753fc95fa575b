// Stand-in for Expo's exceptions (see expo/modules/kotlin/AppContext.kt).
package expo.modules.kotlin.exception

object Exceptions {
  class ReactContextLost : IllegalStateException("The React context has been lost")

  class MissingActivity : IllegalStateException("The current activity is not available")
}
