package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.RunningNames
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Measure one tag through the gate.
 *
 * The result is kept only if the tag is still the tested one and the measurement is still current.
 */
internal suspend fun AppModel.measureGate(
    gate: Semaphore,
    tested: () -> String?,
    current: () -> Boolean,
    api: ClashApi,
) {
    // The tag is read only after the permit is granted, so a call that waited measures whatever
    // tag is tested by then.
    gate.withPermit {
        val tag = tested() ?: return
        if (!current() || !asks(api, tag)) return
        // The running runtime measures with its running names; any other API uses the same names.
        val names = if (api == clash) continuity.running else RunningNames.SAME
        val measured = withContext(Dispatchers.IO) { api.delay(tag, names = names) }
        val now = tested()
        // Checked again because the measurement may have stopped being current during the call.
        if (current() && now != null) {
            health.record(now, measured)
            delays[now] = measured
            refresh()
        }
    }
}
