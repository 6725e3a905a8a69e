package cc.selnobex.kone.app

import cc.selnobex.kone.core.ServiceLink

/** Disconnects the service link on another connect path. */
internal class ConnectCleanupDisconnect(private val link: ServiceLink) {
    /**
     * Calls disconnect, not close; ConnectCleanupClose is the step that closes.
     */
    fun run() = link.disconnect()
}
