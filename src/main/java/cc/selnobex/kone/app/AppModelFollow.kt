/*
 * Runs one connection's work as sibling children of the caller's scope: a traffic stream feeding
 * usage totals and display state, a one-second counter, and four model tasks. Both loops depend on
 * model.clash still being this api.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Body of the coroutine that follows one connection. Each `launch` starts one child
 * that works against [api]: traffic, the one-second heartbeat, exit detection,
 * delay tests, traffic counting and watching.
 */
internal class AppModelFollow(private val api: ClashApi, private val model: AppModel) {

    suspend fun CoroutineScope.follow() {
        launch(Dispatchers.IO) {
            // Each sample reaches usage at once on the IO thread, while the display state waits
            // for model.scope.
            api.traffic({ model.clash == api }) { down, up ->
                model.usage.add(down, up)
                model.scope.launch {
                    model.rates = down to up
                    model.trail.addLast(down to up)
                    // Caps the trail at 60 samples, so a 61st sample drops the oldest.
                    while (model.trail.size > 60) model.trail.removeFirst()
                    model.tools =
                        model.tools.copy(
                            today = model.usage.today(),
                            month = model.usage.month(),
                        )
                    model.refreshTelemetry()
                }
            }
        }

        launch {
            // Stops once model.clash holds another api, and seconds first rises only after one
            // full delay.
            while (isActive && model.clash == api) {
                delay(1_000)
                model.seconds++
                model.refreshTelemetry()
            }
        }

        launch(Dispatchers.IO) { model.detectExit() }
        launch { model.testDelays(api) }
        launch { model.countTraffic(api) }
        launch { model.watch(api) }
    }
}
