package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi

/** Pick an exit node by mihomo tag. */
internal suspend fun AppModel.pickNode(running: ClashApi, pick: String) {
    // Once the switch succeeds, detect the new exit.
    if (running.select(pick)) detectExit()
}
