package cc.selnobex.kone.app

import cc.selnobex.kone.core.ServiceLink

/** Disconnects the service link used during a claim. */
internal class ClaimDisconnect(private val link: ServiceLink) {
    /**
     * Construction has no effect; only run disconnects the captured link.
     */
    fun run() = link.disconnect()
}
