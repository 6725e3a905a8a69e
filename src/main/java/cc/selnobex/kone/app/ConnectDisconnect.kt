package cc.selnobex.kone.app

import cc.selnobex.kone.core.ServiceLink

/** Disconnects the service link during connect. */
internal class ConnectDisconnect(private val link: ServiceLink) {
    /**
     * Nothing happens at construction; run alone disconnects the captured link.
     */
    fun run() = link.disconnect()
}
