package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi

/** Switch the routing mode. */
internal fun pickMode(api: ClashApi, mode: String) {
    // The mode string is passed through unchanged; nothing is checked here.
    api.mode(mode)
}
