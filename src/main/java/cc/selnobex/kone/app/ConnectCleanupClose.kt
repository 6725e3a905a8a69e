package cc.selnobex.kone.app

import cc.selnobex.kone.core.ServiceLink

/** Closes the service link. */
internal class ConnectCleanupClose(private val link: ServiceLink) {
    /**
     * Calls close rather than disconnect, unlike the other connect cleanup step.
     */
    fun run() = link.close()
}
