package cc.selnobex.kone.app

import cc.selnobex.kone.core.ServiceLink

/** Disconnects the service link as part of a restart. */
fun restartLink(link: ServiceLink) {
    // This restart step only disconnects; no reconnect happens in this function.
    link.disconnect()
}
