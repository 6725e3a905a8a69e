package cc.selnobex.kone.app

import cc.selnobex.kone.ui.Connection
import kotlinx.coroutines.delay

// After the wait, connects again if still wanted, still connecting and no service is linked.
suspend fun AppModel.reconnectAfter(wait: Long) {
  delay(wait)
  // The state is checked after the delay because it may change meanwhile.
  if (wanted && connection == Connection.Connecting && service == null) connect()
}
