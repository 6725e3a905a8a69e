package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.CoreApi
import cc.selnobex.kone.core.KoneConfig
import cc.selnobex.kone.core.Probe
import cc.selnobex.kone.core.SourceNode
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Host
import cc.selnobex.kone.shared.NameServer
import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.ui.Connection
import cc.selnobex.kone.ui.NetworkState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlin.math.min

class AppModel(
    internal val scope: CoroutineScope,
    internal val preferences: Preferences,
    internal val probe: Probe?,
) {
    private var drivenPick: String? = null
    private var standIn: String? = null
    private var nodesNotice: Pair<String, Boolean>? = null
    private val traffic = Traffic()
    internal val keeper = ListKeeper(this)
    private val ruleBook = RuleBook(this)
    private var nodes: List<SourceNode> = emptyList()
    internal var connection = Connection.Idle
    private var autoNow: String? = null
    internal var clash: ClashApi? = null
    private var probeApi: CoreApi? = null
    private var inSight = false
    private var swept = 0L
    /**
     * Conflated, so any number of requests made before the sweeper next waits collapse into a
     * single sweep, and trySend never suspends.
     */
    private val sweepNow = Channel<Unit>(Channel.CONFLATED)
    private var resting: Job? = null
    private val diagnosis = DiagnosisRun(this)
    private val signIns = SignInNetworks(this)
    private val siteTools = SiteTools(this)
    private val backups = Backups(this)
    private val networkSettings = NetworkSettings(this)
    private val connections = ConnectionsPage(this)
    private val nudges = Channel<Unit>(Channel.CONFLATED)

    private fun tell(message: String, error: Boolean) {
        // Each call builds a new pair, so the identity check below tells two placards apart even
        // when their text is the same.
        val placard = message to error
        nodesNotice = placard
        refresh()
        scope.launch {
            delay(6_000)
            // only our own placard: a newer one may already stand here
            if (nodesNotice === placard) {
                nodesNotice = null
                refresh()
            }
        }
    }

    fun pickMode(mode: String) {
        // An unknown mode is dropped before anything is stored or sent.
        if (mode !in KoneConfig.MODES) return
        preferences.setMode(mode)
        tools = tools.copy(mode = mode)
        // With no core connected, only the preference and the tools state change.
        clash?.let { api -> scope.launch(Dispatchers.IO) { api.setMode(mode) } }
    }

    fun setBypass(program: String, straight: Boolean) = ruleBook.setBypass(program, straight)

    fun addSite(text: String, direct: Boolean): Boolean = ruleBook.addSite(text, direct)
    fun removeSite(site: String) = ruleBook.removeSite(site)

    // The node in use: a failover stand-in beats the selection
    private fun inUse(): String? {
        standIn?.let { return it }
        // With nothing selected, the first node is used; this is null when the list is empty.
        val selected = selectedNode ?: return nodes.firstOrNull()?.tag
        // For auto, drivenPick wins over autoNow, and autoPick is the last resort.
        if (selected == "auto") return drivenPick ?: autoNow ?: autoPick()?.tag
        // A region name resolves to that region's pick, and falls back to the name itself when
        // nothing is picked.
        return regionOf(selected)?.let { region -> regionPick(region)?.tag } ?: selected
    }

    fun diagnose() = diagnosis.diagnose()

    fun diagnosisReport(): String = diagnosis.report()
    fun copyReport(copy: (String) -> Unit) = diagnosis.copyReport(copy)
    fun clearChecks() = diagnosis.clear()

    fun signIn() = signIns.signIn()
    fun cancelSignIn() = signIns.cancel()

    fun lookUp(input: String): Boolean = siteTools.lookUp(input)
    fun checkSite(input: String): Boolean = siteTools.checkSite(input)
    fun keepSite(direct: Boolean) = siteTools.keepSite(direct)
    fun clearSite() = siteTools.clearSite()
    fun clearLookup() = siteTools.clearLookup()

    fun backup(): String = backups.write()
    fun restore(text: String): String? = backups.restore(text)

    val network: NetworkState
        get() = networkSettings.page

    fun setFailover(on: Boolean) {
        networkSettings.setFailover(on)
        // These are read once, so the launched select sends the node chosen at this moment.
        val api = clash
        val chosen = selectedNode
        // turning failover off drops the stand-in and goes back to the chosen node
        if (!on && standIn != null && api != null && chosen != null) {
            standIn = null
            scope.launch(Dispatchers.IO) { api.select(chosen) }
            refresh()
        }
    }

    fun setRemoteDns(choice: String): Boolean = networkSettings.setRemoteDns(choice)
    fun setDirectDns(choice: String): Boolean = networkSettings.setDirectDns(choice)
    fun addHost(line: String): Boolean = networkSettings.addHost(line)
    fun removeHost(host: Host) = networkSettings.removeHost(host)
    fun addNameServer(line: String): Boolean = networkSettings.addNameServer(line)
    fun removeNameServer(entry: NameServer) = networkSettings.removeNameServer(entry)
    fun setIpv6(on: Boolean) = networkSettings.setIpv6(on)
    fun setFakeIp(on: Boolean) = networkSettings.setFakeIp(on)
    fun setRegion(region: String) = networkSettings.setRegion(region)

    fun setUnmatched(direct: Boolean) = ruleBook.setUnmatched(direct)
    fun setBlockAds(on: Boolean) = ruleBook.setBlockAds(on)
    fun addRule(rule: Rule): Boolean = ruleBook.add(rule)
    fun importRules(text: String): String = ruleBook.import(text)
    fun importRulesFrom(text: String) = ruleBook.importAndSay(text)
    fun updateLists(force: Boolean = false) = keeper.update(force)
    fun removeRule(index: Int) = ruleBook.remove(index)
    fun setRuleAction(index: Int, action: String) = ruleBook.setAction(index, action)

    fun copyRules(copy: (String) -> Unit) = ruleBook.copy(copy)

    fun moveRule(index: Int, up: Boolean) = ruleBook.move(index, up)
    fun watchConnections(on: Boolean) = connections.watch(on)

    fun seen(on: Boolean) {
        // A repeat of the same state returns early, so the rest timer is not restarted.
        if (inSight == on) return
        inSight = on
        resting?.cancel()
        resting = null
        if (on) {
            // The probe is started only while idle, with no probe api and no probe already
            // running.
            if (connection == Connection.Idle && probeApi == null && probe?.running != true) startProbe()
            // a stale sweep is caught up at once
            if (Sweeps.stale(System.currentTimeMillis() - swept, nodes.size)) sweepNow.trySend(Unit)
        } else restSoon()
    }

    // Rests the probe once the model has been unseen and idle for two minutes
    private fun restSoon() {
        if (inSight || connection != Connection.Idle) return
        resting?.cancel()
        resting = scope.launch {
            delay(120_000)
            // State is checked again after the wait, because a connection can begin without this
            // job being cancelled.
            if (!inSight && connection == Connection.Idle) {
                // Clearing probeApi lets the next seen(true) start the probe again.
                probeApi = null
                withContext(Dispatchers.IO) { probe?.stop() }
            }
        }
    }

    internal fun networkChanged(change: NetworkChanges.Change) {
        log(
            when {
                // When both sets are empty, this first branch reports that the network went away.
                change.gained.isEmpty() -> tr("The network went away")
                change.lost.isEmpty() -> tr("Another network joined")
                else -> tr("The network changed")
            }
        )
        clash?.let { api ->
            if (change.lost.isNotEmpty()) scope.launch(Dispatchers.IO) { api.closeConnections() }
            nudges.trySend(Unit)
            if (change.gained.isNotEmpty()) signIns.look()
        }
        // A gained network asks for a sweep even when no core is connected.
        if (change.gained.isNotEmpty()) sweepNow.trySend(Unit)
    }

    // Waits until the next sweep is due or one is asked for
    private suspend fun untilSweep() {
        while (true) {
            // For example, if a sweep is due every 300_000 ms and the last one ran 10 s ago, due
            // is 290_000. The loop then waits 15_000 ms and works due out again.
            val due = swept + Sweeps.every(inSight, nodes.size) - System.currentTimeMillis()
            if (due <= 0) return
            // capped so a changed schedule is noticed
            if (withTimeoutOrNull(min(due, 15_000)) { sweepNow.receive() } != null) return
        }
    }

    // Counts traffic every five seconds while this api is current and the connections page isn't showing
    internal suspend fun countTraffic(api: ClashApi) {
        traffic.forget()
        // The loop ends once clash is replaced or cleared. It is checked only before each wait.
        while (clash === api) {
            delay(5_000)
            if (connections.showing) continue
            // A failed or empty reading skips this round.
            val snapshot = withContext(Dispatchers.IO) { api.traffic() } ?: continue
            connections.count(snapshot)
        }
    }
}
