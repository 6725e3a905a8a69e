package cc.selnobex.kone.app

import cc.selnobex.kone.core.ServiceLink

/** Disconnects the service link. */
fun disconnectLink(link: ServiceLink) {
    // Same call as restartLink; nothing here reconnects the link afterwards.
    link.disconnect()
}
