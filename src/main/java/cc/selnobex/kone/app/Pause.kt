package cc.selnobex.kone.app

import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.ui.Connection
import kotlinx.coroutines.delay

/** Back on after the pause expires — unless a newer pause superseded this one. */
internal suspend fun AppModel.pause(minutes: Int, until: Long) {
    delay(minutes * 60_000L)
    // A newer pause changes pausedUntil, so this stale one returns without acting.
    if (pausedUntil != until) return
    pausedUntil = null
    if (connection == Connection.Idle) {
        onNotice(tr("KOne is on again after the pause"))
        power()
    } else refresh()
}
