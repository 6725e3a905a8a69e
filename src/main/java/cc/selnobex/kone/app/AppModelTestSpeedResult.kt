/*
 * Builds a global-mode, non-TUN config for one tag on fresh ports, starts it in a Probe, waits for
 * its API, then runs SpeedTest through the mixed port; any failure returns null.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.CoreApi
import cc.selnobex.kone.core.KoneConfig
import cc.selnobex.kone.core.Probe
import cc.selnobex.kone.core.Speed
import cc.selnobex.kone.core.SpeedTest
import java.io.File
import kotlinx.serialization.json.JsonObject

internal suspend fun AppModel.testSpeedResult(core: File, source: JsonObject, tag: String): Speed? {
    val coreApi = CoreApi(freePort(), token())
    val mixedPort = freePort()
    // A config build exception becomes null instead of propagating.
    val config = runCatching {
        KoneConfig.build(source, rules, coreApi, tag, tun = false, mode = "Global", mixed = mixedPort, region = preferences.region).config.toString()
    }.getOrNull() ?: return null
    val probe = Probe(core)
    try {
        if (!probe.start(config)) return null
        val clash = ClashApi(coreApi)
        // Poll the core's API up to 50 times, 200 ms apart, until it answers.
        val ready = (0 until 50).any {
            // Thread.sleep blocks the coroutine's thread, for up to about ten seconds in total.
            if (clash.answers()) true else {
                Thread.sleep(200)
                false
            }
        }
        if (!ready) return null
        return SpeedTest().run(mixedPort)
    } finally {
        probe.stop()
    }
}
