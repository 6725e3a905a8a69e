package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi

/** Selects [tag] and, only if the selection was accepted, re-detects the exit. */
internal suspend fun AppModel.pickNode(running: ClashApi, tag: String) {
    // detectExit runs only after select has returned true, never beside it.
    if (running.select(tag)) {
        detectExit()
    }
}
