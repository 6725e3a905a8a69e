package cc.selnobex.kone.app

import cc.selnobex.kone.core.ServiceLink

/** Disconnects the service link after a sync. */
internal class AfterSyncDisconnect(private val link: ServiceLink) {
    /**
     * Building this object does nothing; the link disconnects only when run is called.
     */
    fun run() = link.disconnect()
}
