package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.CoreApi
import cc.selnobex.kone.core.KoneConfig
import cc.selnobex.kone.core.LocalCore
import cc.selnobex.kone.core.Probe
import cc.selnobex.kone.core.ServiceLink
import cc.selnobex.kone.core.SourceNode
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.ui.Connection
import cc.selnobex.kone.ui.KeyState
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Application coordinator.
 */
class AppModel {
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val preferences = Preferences()
    internal val account = Account(preferences)

    internal val probe: Probe? =
        Probes.local?.let { local ->
            Probe({ (account.binding as? cc.selnobex.kone.core.Access.Secured)?.value }, { probeApi }) {
                try {
                    // Only a Revoked sync or a runtime exception makes this check fail.
                    account.sync() != Sync.Revoked
                } catch (e: RuntimeException) {
                    false
                }
            }.also { it.start(local) }
        }
    private var notice: String? = null
    private var nodes: List<SourceNode> = emptyList()
    internal var connection: Connection = Connection.Idle
    private var syncingManaged = false
    private var managedSyncStatus: Pair<String, Boolean>? = null
    internal var service: ServiceLink? = null
    private val local: LocalCore?
    internal var clash: ClashApi? = null
    private var probeApi: CoreApi? = null
    internal var wanted = false
    private var proxied: Int? = null

    companion object

    // Keeps measuring delays for as long as [api] stays the active controller.
    internal suspend fun testDelays(api: ClashApi) {
        while (clash === api) {
            measure(api) { clash === api }
            untilSweep()
        }
    }

    private fun startProbe() {
        val probe = probe ?: return
        // Clearing this first ends any earlier probe loop, which runs only while probeApi is its
        // own instance.
        probeApi = null
        val source = source() ?: return
        val apis = CoreApi(freePort(), token())
        val config = runCatching {
            KoneConfig.build(source, rules, apis, allowInvalidCertificates = false, region = preferences.region)
                .config.toString()
        }.getOrNull() ?: return
        scope.launch {
            if (!withContext(Dispatchers.IO) { probe.probeStarted(config) }) return@launch
            // Published only after the probe core started, so measurements never target a core
            // that failed to launch.
            probeApi = apis
            val probeClash = ClashApi(apis)
            val ready = withContext(Dispatchers.IO) { probe.probeReady(probeClash) }
            restSoon()
            // Sweeps stop once a newer probe replaces this one, the scope is cancelled or a
            // connection begins; an unready probe never sweeps.
            while (ready && isActive && probeApi === apis && connection == Connection.Idle) {
                measure(probeClash) { probeApi === apis }
                untilSweep()
            }
        }
    }

    fun syncManaged() {
        if (account.binding == null || syncingManaged || key.busy) return
        scope.launch { syncNow() }
    }

    private suspend fun syncNow() {
        // Checked again because state can change between launch and run; on the Main dispatcher
        // this check-and-set cannot interleave.
        if (account.binding == null || syncingManaged || key.busy) return
        syncingManaged = true
        managedSyncStatus = null
        refresh()
        try {
            // Any exception from sync is reported as Failed.
            val result = withContext(Dispatchers.IO) { runCatching { account.sync() }.getOrElse { Sync.Failed } }
            afterSync(result)
            managedSyncStatus = when (result) {
                Sync.Updated -> "Nodes synced" to false
                Sync.Unchanged -> "No changes" to false
                Sync.Waiting -> "No route has been assigned" to true
                Sync.Refused -> "Service suspended" to true
                Sync.Revoked -> "Service revoked" to true
                Sync.Offline -> "Unable to reach the service" to true
                Sync.Failed -> "The received configuration is invalid" to true
            }
            if (result == Sync.Revoked) tell(tr(managedSyncStatus!!.first), true)
        } finally {
            syncingManaged = false
            refresh()
        }
    }

    private fun afterSync(result: Sync) {
        when (result) {
            Sync.Updated -> {
                loadNodes()
                if (connection == Connection.Idle) startProbe()
            }
            Sync.Unchanged -> Unit
            Sync.Revoked -> {
                wanted = false
                preferences.connected = false
                service?.let { scope.launch(Dispatchers.IO) { Services.revoke(it) } }
                probe?.stop()
                probeApi = null
                nodes = emptyList()
                local?.stop()
                SystemProxy.restore()
                proxied = null
                loadNodes()
                // Stays on the dashboard when local nodes remain after revocation.
                if (!preferences.localNodes && nodes.isEmpty()) {
                    screen = Screen.Key
                    key = KeyState(message = result.message)
                } else {
                    preferences.localNodes = true
                    screen = Screen.Dashboard
                }
            }
            else -> if (nodes.isEmpty()) notice = result.message
        }
        refresh()
    }

    internal fun accepts(source: JsonObject): Boolean {
        val content = runCatching {
            KoneConfig.build(source, rules, CoreApi(9090, "check")).config.toString()
        }.getOrNull() ?: return false
        // Without a core binary, a config that builds is accepted unchecked.
        val binary = Places.core ?: return true
        val process = ProcessBuilder(binary.path, "check", "-c", "stdin")
            .redirectErrorStream(true).start()
        // Closing the stream signals end of input to the "-c stdin" check.
        process.outputStream.use { it.write(content.toByteArray(Charsets.UTF_8)) }
        // Drains the merged output so the check cannot block on a full pipe before the wait below.
        process.inputStream.readBytes()
        // exitValue() is only reached when the process finished in time, so it never throws; a
        // timeout counts as rejection.
        return process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0
    }
}
