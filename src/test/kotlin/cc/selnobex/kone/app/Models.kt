package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.CoreApi
import cc.selnobex.kone.core.KoneConfig
import cc.selnobex.kone.core.LocalCore
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonObject

/** Runs [body] on the model as Main makes it, with its settings in a fresh folder and no window. */
internal fun withFreshModel(body: suspend AppModel.() -> Unit) = runBlocking(Dispatchers.Main) {
    StandIns
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val model = AppModel(scope, Preferences(Files.createTempDirectory("settings").toFile()))
    try {
        model.body()
    } finally {
        scope.coroutineContext.job.cancelAndJoin()
        model.close()
    }
}

internal suspend fun waitFor(what: () -> Boolean) = withTimeout(20_000) { while (!what()) delay(50) }

/**
 * Starts [core] on [source] as a connection by proxy starts it: the profile built from the model's
 * settings with the mixed inbound on [mixed], piped into the installed core. Gives its API once it answers.
 */
internal fun AppModel.startCore(core: LocalCore, source: JsonObject, api: CoreApi, mixed: Int): ClashApi {
    val config = KoneConfig.build(
        source, rules, api, tun = false, mode = preferences.mode, bypass = preferences.bypass, mixed = mixed,
        direct = preferences.direct, proxied = preferences.proxied, remoteDns = preferences.remoteDns,
        directDns = preferences.directDns, region = preferences.region,
    ).config.toString()
    check(core.start(config))
    val clash = ClashApi(api)
    val end = System.currentTimeMillis() + 20_000
    while (!clash.answers()) {
        check(core.running && System.currentTimeMillis() < end) { "the core did not start: ${core.end}" }
        Thread.sleep(100)
    }
    return clash
}
