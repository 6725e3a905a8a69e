/*
 * Holds the desktop app's state and drives the proxy core through its lifecycle. A config source
 * is merged from the managed binding, imports and subscriptions (merged, loadNodes). connect feeds
 * it to a service link, and connectByProxy runs it on a local core behind the system proxy. ended
 * then either schedules a reconnect or goes Idle and restarts the probe core used for delay tests.
 * Helpers such as OwnNodes, SubscriptionUpdates, RuleBook and DiagnosisRun call back through Host
 * objects, and each change ends in refresh, which rebuilds the Compose state for the dashboard and
 * nodes pages.
 */
package cc.selnobex.kone.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import cc.selnobex.kone.console.ClaimLink
import cc.selnobex.kone.console.ConsoleException
import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.CoreApi
import cc.selnobex.kone.core.Ends
import cc.selnobex.kone.core.ExitTrace
import cc.selnobex.kone.core.KoneConfig
import cc.selnobex.kone.core.LocalCore
import cc.selnobex.kone.core.Probe
import cc.selnobex.kone.core.ReachCheck
import cc.selnobex.kone.core.RuleSets
import cc.selnobex.kone.core.ServiceLink
import cc.selnobex.kone.core.SourceNode
import cc.selnobex.kone.core.Speed
import cc.selnobex.kone.core.UserRules
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.node.NodeDraft
import cc.selnobex.kone.shared.Countries
import cc.selnobex.kone.shared.Host
import cc.selnobex.kone.shared.NameServer
import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.shared.Rules
import cc.selnobex.kone.shared.Why
import cc.selnobex.kone.ui.Connection
import cc.selnobex.kone.ui.DashboardState
import cc.selnobex.kone.ui.KeyState
import cc.selnobex.kone.ui.NetworkState
import cc.selnobex.kone.ui.Node
import cc.selnobex.kone.ui.NodeSection
import cc.selnobex.kone.ui.NodesState
import cc.selnobex.kone.ui.RulesState
import cc.selnobex.kone.ui.SourceKind
import cc.selnobex.kone.ui.ToolsState
import java.awt.image.BufferedImage
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.util.HexFormat
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

/**
 * Prefix of a selection that names a region; regionOf strips it, so "auto@" plus a category name
 * selects among that category's nodes.
 */
internal const val AUTO_PREFIX = "auto@"
/**
 * Minimum node count a category needs before regions() offers it as a region, so a category with
 * one node gets no regional Automatic entry.
 */
internal const val MIN_REGION = 2

/**
 * Every job launched below runs in scope, including the state writes that follow
 * withContext(Dispatchers.IO); the Host objects read preferences through getters, so they see its
 * current values on each access.
 */
class AppModel(
    internal val scope: CoroutineScope,
    internal val preferences: Preferences,
) {
    /**
     * Used when there is no account binding: a JSON object with an empty outbounds array, so
     * personal nodes come only from the imports and subscriptions merged on top of it.
     */
    private val personalSource = JsonObject(mapOf("outbounds" to JsonArray(emptyList())))
    /**
     * AccountFilter receives this model while it is still being constructed; properties declared
     * further down are not yet initialised at this point.
     */
    internal val account = Account(BindingStore(Places.data, Vault.forThisComputer()), Places.deviceName, accepts = AccountFilter(this))

    /** Folder holding the rule sets, with forward slashes. */
    internal val rules: String by lazy {
        // Takes the configured rules folder with backslashes turned into forward slashes, or else
        // the result of RuleSets.ensure on a rules folder under the data directory; the lazy
        // delegate computes it once, on first read.
        Places.rules?.path?.replace('\\', '/') ?: RuleSets.ensure(File(Places.data, "rules"))
    }

    /**
     * Both this and local are null when there is no core binary, in which case startProbe returns
     * early and connectByProxy ends with "no service".
     */
    internal val probe: Probe? = Places.core?.let { Probe(it) }
    private val local: LocalCore? = Places.core?.let { LocalCore(it, ::log) }

    /**
     * Stored in imported.bin with the same per-computer vault that the subscriptions use.
     */
    private val imports = Imports(File(Places.data, "imported.bin"), Vault.forThisComputer())
    /** Tags of the nodes that came from imports — source of the Imported group. */
    private var importedTags: Set<String> = emptySet()

    /** Imported tags in order. */
    private var importedOrder: List<String> = emptyList()

    /**
     * The Host's getters read live model values on each call, and its methods route back into the
     * model to re-list nodes, restart the core, refresh or show messages.
     */
    private val ownNodes = OwnNodes(scope, imports, object : OwnNodes.Host {
        override val managed get() = baseSource()
        override val selected get() = selectedNode
        override val imported get() = importedOrder

        // The outbounds of the merged source, and every tag its groups refer to.
        override fun own(): OwnNodes.Own {
            // With no merged source there are no outbounds and no group tags to report.
            val merged = merged() ?: return OwnNodes.Own(emptyList(), emptySet())
            // Entries of outbounds that are not JSON objects are skipped.
            val outbounds = (merged.source["outbounds"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
            return OwnNodes.Own(outbounds, merged.groups.flatten().toSet())
        }

        override fun nameOf(tag: String) = this@AppModel.nameOf(tag)
        override fun inUse() = this@AppModel.inUse()
        override fun accepts(source: JsonObject) = this@AppModel.accepts(source)
        override fun accepted(managed: JsonObject, nodes: List<JsonObject>) = acceptedNodes(managed, nodes)
        // A removed node's tag also loses its stored delay before the listing is rebuilt.
        override fun nodesChanged(gone: String?) {
            gone?.let { delays.remove(it) }
            this@AppModel.nodesChanged()
        }
        override fun restart() = this@AppModel.restart()
        override fun refresh() = this@AppModel.refresh()
        override fun tell(message: String, error: Boolean) = this@AppModel.tell(message, error)
        // A good import clears the standing notice and shows a hint that clears itself; a failed
        // one becomes the standing notice through say.
        override fun imported(message: String, good: Boolean) {
            if (good) {
                this@AppModel.notice = null
                this@AppModel.hint(message)
            } else {
                say(message)
            }
        }
        // Subscription links found while importing are handed to the subscription updater to keep.
        override fun addSubscription(link: String) = feeds.keep(link)
    })

    // Recent delay test results, by node tag.
    private val speeds = HashMap<String, Speed>()

    // While a single node is being re-tested, its tag; null otherwise.
    private var speedTesting: String? = null

    // A batch delay test is in flight.
    private var testing: Boolean = false

    private val subscriptions = Subscriptions(File(Places.data, "subscriptions.bin"), Vault.forThisComputer())
    /**
     * inUse here reports the id of the subscription that supplied the selected node, or null when
     * the selection did not come from one.
     */
    private val feeds = SubscriptionUpdates(scope, subscriptions, object : SubscriptionUpdates.Host {
        override val managed get() = baseSource()
        override val proxied get() = this@AppModel.proxied
        override val inUse get() = selectedNode?.let { subscribed[it]?.id }
        override fun accepted(managed: JsonObject, nodes: List<JsonObject>) = acceptedNodes(managed, nodes)
        override fun refresh() = this@AppModel.refresh()
        override fun nodesChanged() = this@AppModel.nodesChanged()
        // Here reload means re-listing the nodes, not the model's own reload, which restarts the
        // core.
        override fun reload() = nodesChanged()
        override fun restart() = this@AppModel.restart()
        override fun tell(message: String, error: Boolean) = this@AppModel.tell(message, error)
        override fun notice(text: String) = onNotice(text)
    })

    /** Which subscription contributed each subscribed node tag — its group. */
    private var subscribed: Map<String, Subscription> = emptyMap()

    // Tags the running core currently serves.
    private var runningTags: Set<String> = emptySet()

    internal val health = Health()
    private val steer = Steer(health)
    private var drivenPick: String? = null
    private var standIn: String? = null

    /**
     * Placard for the nodes page, as text plus an error flag; tell sets it and clears it after six
     * seconds.
     */
    private var nodesNotice: Pair<String, Boolean>? = null

    private var syncingManaged = false
    /**
     * A message plus an error flag; refresh shows it as the Managed section's error when the flag
     * is true and as its status otherwise.
     */
    private var managedSyncStatus: Pair<String, Boolean>? = null

    /**
     * through gives the countries named in the user's cleaned rules.
     */
    internal val continuity = NodeContinuity(object : NodeContinuity.Host {
        override val selected get() = this@AppModel.selectedNode
        override val through get() = Rules.countries(UserRules.clean(preferences.rules)).toSet()
        override fun keep(tag: String) = selectNode(tag)

        // Tags were renamed (new tag -> old tag): move per-node state over to the new tags.
        override fun carry(carry: Map<String, String>) {
            // The map goes from new tag to old tag; delays and speeds move their entries with the
            // package-level carry helper, and health moves its own.
            cc.selnobex.kone.app.carry(delays, carry)
            cc.selnobex.kone.app.carry(speeds, carry)
            health.carry(carry)
            // Inverted to old -> new so the single-tag fields can be looked up by their old value;
            // one whose tag was not carried becomes null. Example: carry {"b" to "a"} gives back
            // {"a" to "b"}, so drivenPick "a" becomes "b" and "c" becomes null.
            val back = carry.entries.associate { it.value to it.key }
            drivenPick = drivenPick?.let { back[it] }
            standIn = standIn?.let { back[it] }
            autoNow = autoNow?.let { back[it] }
            // A speed test on a node that was not carried is set to "" instead of null, so
            // testSpeed still blocks new tests until it finishes, then sees the empty tag and
            // drops the result.
            speedTesting = speedTesting?.let { back[it] ?: "" }
        }
        override fun reload() = this@AppModel.reload()
        override fun tell(message: String) = this@AppModel.tellConnection(message)
    })

    /**
     * Both counters are saved in ended, in close and in the shutdown hook.
     */
    internal val usage = Usage(File(Places.data, "usage.properties"))
    private val traffic = Traffic(File(Places.data, "traffic.properties"))

    /**
     * The Host reads the user's rules, the rules folder, the service link and whether the core is
     * online; a list change re-renders the rules page through ruleBook.show.
     */
    internal val keeper = ListKeeper(scope, object : ListKeeper.Host {
        override val rules get() = preferences.rules
        override val folder get() = this@AppModel.rules
        override val service get() = this@AppModel.service
        override val proxied get() = this@AppModel.proxied
        override val online get() = connection == Connection.Online
        override fun restart() = this@AppModel.restart()
        override fun changed() = ruleBook.show()
    })

    /**
     * Opens on the key screen only when there is neither an account binding nor the local-nodes
     * choice.
     */
    var screen by mutableStateOf(
        if (account.binding == null && !preferences.localNodes) Screen.Key else Screen.Dashboard
    )
        internal set

    var key by mutableStateOf(KeyState())
        internal set

    /**
     * Starts with empty lists and no selection until the first refresh replaces it.
     */
    var dashboard by mutableStateOf(DashboardState(emptyList(), emptyList(), "", null))
        internal set

    var nodesPage by mutableStateOf(NodesState())
        internal set

    /**
     * appendLogs and log both trim this list to its last 500 lines.
     */
    val logs = mutableStateListOf<String>()

    /**
     * Seeded from the saved mode, bypass list and way, and from today's and this month's usage.
     */
    var tools: ToolsState by mutableStateOf(
        ToolsState(preferences.mode, preferences.bypass, null, preferences.way, usage.today(), usage.month())
    )
        internal set

    /**
     * Rule changes that need a new config call restart; a bypass change copies the new list into
     * tools so the tools page shows it.
     */
    private val ruleBook: RuleBook = RuleBook(scope, preferences, keeper, object : RuleBook.Host {
        override fun restart() = this@AppModel.restart()
        override fun bypassChanged() { tools = tools.copy(bypass = preferences.bypass) }
    })

    private var nodes = emptyList<SourceNode>()

    // Each node's last measured delay (ms), by tag.
    internal val delays = HashMap<String, Int?>()
    private var tab = ""

    /**
     * connect and connectByProxy set Connecting, follow sets Online, and ended sets it to Idle or
     * back to Connecting for a retry.
     */
    internal var connection = Connection.Idle
    /**
     * Exit address found by detectExit; ended clears it.
     */
    private var exit: String? = null

    /** Which node Automatic last chose. */
    private var autoNow: String? = null

    // Current upload and download rates, and the trail of recent ones.
    internal var rates = 0L to 0L

    /** Recent readings of [rates], oldest first. */
    internal val trail = ArrayDeque<Pair<Long, Long>>()
    /**
     * Time online counter; follow and ended reset it to zero.
     */
    var seconds = 0L

    /** Message set by [say]. */
    private var notice: String? = null

    /** Transient message set by [hint]. */
    private var hint: String? = null

    // The core's service link and its Clash API client.
    internal var service: ServiceLink? = null
    /**
     * Non-null only from follow until ended; many loops stop as soon as clash is no longer, by
     * identity (===), the client they started with.
     */
    internal var clash: ClashApi? = null

    /** Cleared when [NodeContinuity.listed] reports a new listing. */
    private var probeApi: CoreApi? = null

    /**
     * The AppModelFollow job started by follow; ended cancels it.
     */
    private var following: Job? = null

    /** Whether the app is on screen. */
    private var inSight = true
    /**
     * Start time of the last delay sweep, set by measure; untilSweep and the staleness checks
     * count from it.
     */
    private var swept = 0L
    /**
     * Conflated: any number of sends before a receive collapse into one pending wake-up, and
     * trySend never suspends.
     */
    private val sweepNow = Channel<Unit>(Channel.CONFLATED)

    /**
     * The pending restSoon job; seen cancels it whenever visibility changes.
     */
    private var resting: Job? = null

    // Whether the user wants to be connected.
    internal var wanted = false

    // Consecutive failed connect attempts.
    private var attempts = 0

    /** True once a core has been up far enough to talk. */
    private var held = false

    /** Whether we have shown a notice since the last good core. */
    private var told = false
    /**
     * Default callbacks do nothing, so notices and pages passed on before the UI assigns these are
     * dropped.
     */
    var onNotice: (String) -> Unit = {}
    var onBrowse: (String) -> Unit = {}
    // A core restart is in flight.
    private var restarting = false

    /**
     * Set when a setting changes while Connecting; follow applies it with a restart once Online,
     * and connect, connectByProxy and ended reset it.
     */
    private var staleCore = false

    // The last seen proxy mode, to spot when it changes.
    private var proxied: Int? = null

    // A missing Adapter consent was seen, so the denial is logged once.
    private var noAdapter = false

    // Until this time the connection is paused; null when not paused.
    var pausedUntil: Long? = null

    // The job that ends the pause.
    private var resuming: Job? = null

    /**
     * The diagnosis reads everything through these getters on each call; api prefers the running
     * client and falls back to a client on the probe's port.
     */
    private val diagnosis = DiagnosisRun(scope, object : DiagnosisRun.Host {
        override val tools get() = this@AppModel.tools
        override fun update(change: (ToolsState) -> ToolsState) { this@AppModel.tools = change(this@AppModel.tools) }
        override suspend fun reach(): ReachCheck? = signIns.reach()
        override val proxied get() = this@AppModel.proxied
        override val bound get() = account.binding != null
        override val sourceReady get() = nodes.isNotEmpty()
        override val personal get() = account.binding == null && preferences.localNodes
        override val nodeCount get() = this@AppModel.nodes.size
        // Counts as going through the adapter only with the Adapter way chosen and no earlier
        // fallback to the proxy.
        override val throughAdapter get() = preferences.way == "Adapter" && !noAdapter
        override val serviceConnected get() = service != null
        override val api get() = clash ?: probeApi?.let { ClashApi(it) }
        override fun inUse() = this@AppModel.inUse()
        override fun nameOf(tag: String) = this@AppModel.nameOf(tag)
        // A diagnosis result goes into both health and delays, as testOne does.
        override fun record(tag: String, delay: Int?) {
            health.record(tag, delay); delays[tag] = delay
        }
        override val region get() = preferences.region
        override val mode get() = preferences.mode
        override val online get() = connection == Connection.Online
        override fun hint(text: String) = this@AppModel.hint(text)
        override fun refresh() = this@AppModel.refresh()
    })

    private val signIns = SignInNetworks(scope, object : SignInNetworks.Host {
        override val adapterOn get() = service != null
        override val idle get() = connection == Connection.Idle
        override val wanted get() = this@AppModel.wanted
        override fun power() = this@AppModel.power()
        override fun refresh() = this@AppModel.refresh()
        override fun log(line: String) = this@AppModel.log(line)
        override fun notify(text: String) = onNotice(text)
        override fun hint(text: String) = this@AppModel.hint(text)
        override fun notice(text: String) { this@AppModel.notice = text }
        override fun browse(page: String) = onBrowse(page)
    })

    /**
     * anyCore serves lookups while idle through the probe when no core runs; live is non-null only
     * while Online.
     */
    private val siteTools = SiteTools(scope, preferences, object : SiteTools.Host {
        override val tools get() = this@AppModel.tools
        override fun update(change: (ToolsState) -> ToolsState) { this@AppModel.tools = change(this@AppModel.tools) }
        override val console get() = account.binding?.source
        override val merged get() = source()
        override val rules get() = this@AppModel.rules
        override val anyCore get() = clash ?: probeApi?.let { ClashApi(it) }

        // The running core's API, only while connected.
        override val live get() = clash?.takeIf { connection == Connection.Online }
        override val adapterOn get() = service != null
        override val proxied get() = this@AppModel.proxied
        override val nodes get() = this@AppModel.nodes
        override fun delay(tag: String) = delays[tag]
        override fun inUse() = this@AppModel.inUse()
        override fun nameOf(tag: String) = this@AppModel.nameOf(tag)
        override fun addSite(site: String, direct: Boolean) = this@AppModel.addSite(site, direct)
        override fun hint(text: String) = this@AppModel.hint(text)
        override fun freePort() = this@AppModel.freePort()
        override fun token() = this@AppModel.token()
        override val core get() = Places.core
    })

    /**
     * After a restore, showSettings re-renders both the rules page and the network page.
     */
    private val backups = Backups(scope, preferences, subscriptions, imports, object : Backups.Host {
        override val tools get() = this@AppModel.tools
        override fun update(change: (ToolsState) -> ToolsState) { this@AppModel.tools = change(this@AppModel.tools) }
        override val managed get() = baseSource()
        override fun accepted(managed: JsonObject, nodes: List<JsonObject>) = acceptedNodes(managed, nodes)
        override fun showSettings() { ruleBook.show(); networkSettings.show() }
        override fun updateLists() = this@AppModel.updateLists()
        override fun fetch(id: String) = this@AppModel.feeds.update(id)
        override fun nodesChanged() = this@AppModel.nodesChanged()
        override fun restart() = this@AppModel.restart()
    })

    /**
     * Every network setting change calls restart, which does nothing unless Online.
     */
    private val networkSettings = NetworkSettings(preferences) { restart() }

    /**
     * stalling records one failure in health and wakes watch through nudges, so the node is
     * re-tested without waiting out the 15-second pause.
     */
    private val connections = ConnectionsPage(scope, traffic, object : ConnectionsPage.Host {
        override val tools get() = this@AppModel.tools
        override fun update(change: (ToolsState) -> ToolsState) { this@AppModel.tools = change(this@AppModel.tools) }
        override val api get() = clash
        override val lists get() = Why.Lists(preferences.bypass, preferences.direct, preferences.proxied)
        override val mode get() = preferences.mode
        override fun inUse() = this@AppModel.inUse()
        override fun nameOf(tag: String) = this@AppModel.nameOf(tag)
        override fun stalling(tag: String) {
            health.record(tag, null)
            log(tr("Connections through {0} are stalling; testing it now", nameOf(tag)))
            nudges.trySend(Unit)
        }
        override fun addSite(site: String, direct: Boolean) = this@AppModel.addSite(site, direct)
        override fun hint(text: String) = this@AppModel.hint(text)
        override fun notice(text: String) = onNotice(text)
    })

    /**
     * Conflated like sweepNow; watch waits on it for up to 15 seconds, and networkChanged and
     * stalling wake it early.
     */
    private val nudges = Channel<Unit>(Channel.CONFLATED)

    init {
        // SystemProxy.restore runs here before any connection is started.
        SystemProxy.restore()

        // Put the system proxy back and save the counters on exit.
        Runtime.getRuntime().addShutdownHook(Thread {
            SystemProxy.restore()
            usage.save()
            traffic.save()
        })

        // Network changes are taken on the model's own thread.
        NetworkChanges { change -> scope.launch { NetworkChangeAction(this@AppModel, change).run() } }.start()

        // nodes has to be filled before the reconnect check below reads nodes.isNotEmpty().
        loadNodes()
        // Nothing is started without a binding or local nodes; the reconnect path sets held to
        // true, whereas power sets it to false for a fresh start.
        if (account.binding != null || preferences.localNodes) {
            // Reconnect if the app was connected when it was last closed.
            if (preferences.connected && nodes.isNotEmpty()) { wanted = true; held = true; connect() }
            else startProbe()
            if (account.binding != null) scope.launch { syncNow() }
        }

        // Subscription updates: first after 20 s, then checked every 15 minutes.
        scope.launch {
            delay(20_000)
            while (isActive) {
                if (account.binding != null || preferences.localNodes) {
                    // updateDue gets the wall-clock time and decides which subscriptions are due;
                    // the 15-minute wait is only the polling interval.
                    feeds.updateDue(System.currentTimeMillis())
                }
                delay(TimeUnit.MINUTES.toMillis(15))
            }
        }
        // Rule lists: first after 30 s, then hourly.
        scope.launch {
            delay(30_000)
            while (isActive) {
                updateLists()
                delay(TimeUnit.HOURS.toMillis(1))
            }
        }

        // Account sync every 4 hours.
        scope.launch {
            while (isActive) {
                // Here the wait comes first, so this loop does not sync at start; init already
                // launched a sync when bound.
                delay(TimeUnit.HOURS.toMillis(4))
                if (account.binding != null) syncNow()
            }
        }
    }

    /** The selected node: the managed binding's when there is one, otherwise the local choice. */
    internal val selectedNode get() = account.binding?.selected ?: preferences.localSelected

    val rulesPage: RulesState get() = ruleBook.page

    /**
     * Managed source when bound, else the empty personal source; merged layers the imports and
     * subscriptions on top of it.
     */
    private fun baseSource(): JsonObject = account.binding?.source ?: personalSource

    /**
     * Writes the choice to the same place selectedNode reads it from: the account when bound,
     * preferences otherwise.
     */
    private fun selectNode(tag: String) {
        if (account.binding != null) {
            account.select(tag)
        } else {
            preferences.localSelected = tag
        }
    }

    fun typeKey(text: String) {
        // Typing clears any earlier error.
        key = key.copy(key = text, error = null)
    }

    fun offerKey(text: String) {
        // Ignored while a claim or a sync runs, so the key state is not replaced under them.
        if (key.busy || syncingManaged) return
        screen = Screen.Key
        key = KeyState(text.trim())
    }

    fun openActivation() {
        if (key.busy || syncingManaged) return
        key = KeyState()
        screen = Screen.Key
    }

    /**
     * The probe is started only when no connection is up.
     */
    fun useOwnNodes() {
        if (key.busy) return
        preferences.localNodes = true
        screen = Screen.Dashboard
        loadNodes()
        if (connection == Connection.Idle) {
            startProbe()
        }
    }

    /**
     * ClaimLink.read returns null for text it cannot read, which is reported as an invalid key
     * with no network call.
     */
    fun claim() {
        if (key.busy || syncingManaged) return
        val link = ClaimLink.read(key.key, Places.console)
        if (link == null) {
            key = key.copy(error = tr("Invalid access key"))
            return
        }
        key = key.copy(busy = true, error = null)
        scope.launch {
            // runCatching turns any exception from account.claim into the failure branch below.
            val result = withContext(Dispatchers.IO) { runCatching { account.claim(link) } }
            // A successful claim tears down the previous setup (service link, probe, local core,
            // system proxy) before switching to the dashboard.
            result.onSuccess { sync ->
                wanted = false
                preferences.connected = false
                service?.let { running -> scope.launch(Dispatchers.IO) { running.disconnect() } }
                probe?.stop()
                probeApi = null
                local?.stop()
                SystemProxy.restore()
                proxied = null
                key = KeyState()
                managedSyncStatus = null
                screen = Screen.Dashboard
                afterSync(sync)
                // afterSync already reloads the nodes for Updated and Revoked, so only the other
                // results reload them here.
                if (sync != Sync.Updated && sync != Sync.Revoked) {
                    loadNodes()
                }
            }
            // A ConsoleException carries its own message to show; any other failure gets the
            // generic one.
            result.onFailure { failure ->
                key = key.copy(
                    busy = false,
                    error = (failure as? ConsoleException)?.shown ?: tr("Activation failed"),
                )
            }
        }
    }

    fun pickTab(name: String) {
        tab = name
        refresh()
    }

    fun pickNode(tag: String) {
        // Storing the choice and dropping the automatic and failover overrides makes inUse fall
        // back to the choice itself.
        selectNode(tag)
        drivenPick = null
        standIn = null
        val running = clash
        val region = regionOf(tag)
        // A region selection switches live to the region's pick when the running config defines
        // that tag and restarts otherwise; with no core or no pick only the display is refreshed.
        if (region != null) {
            val pick = regionPick(region)?.tag
            if (running != null && pick != null) {
                if (!carried(pick)) {
                    restart()
                } else {
                    scope.launch(Dispatchers.IO) { pickNode(running, pick) }
                }
            }
            refresh()
            return
        }
        if (running != null) {
            // "auto" can only be applied live when the running config holds more than one tag.
            val needsRestart = if (tag == "auto") runningTags.size < 2 else !carried(tag)
            if (needsRestart) {
                restart()
                refresh()
                return
            }
            // Calls the package-level pickNode(ClashApi, String) on IO, not this method.
            scope.launch(Dispatchers.IO) { pickNode(running, tag) }
        }
        refresh()
    }

    /** Whether [tag]'s core tag is defined by the running config. */
    private fun carried(tag: String): Boolean =
        continuity.running.core(tag)?.let { it in runningTags } ?: false

    fun power() {
        // Idle starts a fresh attempt with the counters reset; Online or Connecting only clears
        // wanted and asks the service to disconnect, leaving the rest to ended.
        when (connection) {
            Connection.Idle -> {
                signIns.connecting()
                resuming?.cancel()
                pausedUntil = null
                wanted = true
                preferences.connected = true
                attempts = 0
                held = false
                told = false
                connect()
            }
            Connection.Online, Connection.Connecting -> {
                wanted = false
                preferences.connected = false
                service?.let { running -> scope.launch(Dispatchers.IO) { running.disconnect() } }
                // With attempts above zero and neither a service link nor a local proxy up, a
                // reconnect is pending; it ends at once with "stopped" instead of waiting for a
                // session loop.
                if (service == null && proxied == null && attempts > 0) {
                    ended("stopped")
                }
            }
        }
    }

    /**
     * Works only while connecting or online: power turns the connection off and a job turns it
     * back on later. Example: minutes 15 gives until = now + 900 000 ms.
     */
    fun pause(minutes: Int = 15) {
        if (connection == Connection.Idle) return
        power()
        val until = System.currentTimeMillis() + minutes * 60000L
        pausedUntil = until
        refresh()
        resuming?.cancel()
        resuming = scope.launch {
            delay(minutes * 60000L)
            // A newer pause, or a manual power-on that set pausedUntil to null, changes the value,
            // so an older job does nothing.
            if (pausedUntil == until) {
                power()
            }
        }
    }

    /**
     * Unlike power, the disconnect here runs on the calling thread instead of a launched job.
     */
    fun close() {
        wanted = false
        preferences.connected = false
        service?.disconnect()
        probe?.stop()
        local?.stop()
        SystemProxy.restore()
        usage.save()
        traffic.save()
    }

    fun connect() {
        // A source whose config fails to build counts as no source.
        val source = source()?.takeIf { builtOf(it) != null }
        if (source == null) {
            wanted = false
            preferences.connected = false
            say(tr("No nodes found"))
            return
        }
        val built = builtOf(source)
        val running = built?.nodes ?: emptyList()
        // Records the tags this config defines, so pickNode and carried can tell whether a node
        // can be switched to live.
        runningTags = running.mapTo(HashSet()) { it.tag }
        continuity.started(NodeContinuity.Listing.of(built))
        staleCore = false
        connection = Connection.Connecting
        notice = null
        refresh()
        // The probe's api is dropped while connecting, so tests and lookups move to the new core
        // once it is up.
        probeApi = null
        if (preferences.way == "Proxy") {
            connectByProxy()
            return
        }
        // Once a connect has fallen back to the proxy, later connects go straight there until
        // pickWay clears noAdapter.
        if (noAdapter) {
            connectByProxy()
            return
        }
        scope.launch {
            // LinkOpener yields null when no service link could be opened; RefusedConnect yields a
            // reason string when the service refuses and null when it accepted.
            val link = withContext(Dispatchers.IO) { LinkOpener(this@AppModel).run() }
            val refused = if (link == null) {
                "no service"
            } else {
                withContext(Dispatchers.IO) { RefusedConnect(this@AppModel, link, source, running).run() }
            }
            if (link == null || refused != null) {
                link?.close()
                val end = refused ?: "no service"
                // Falls back only while the connection is still wanted, and only for the ends that
                // withoutAdapter lists.
                if (wanted && withoutAdapter(end)) {
                    // No usable service: carry on through the proxy instead.
                    connectByProxy(true)
                } else {
                    ended(end)
                }
                return@launch
            }
            // From here service is non-null, so power can ask this link to disconnect.
            service = link
            // The connection may have been turned off while the link was opening.
            if (!wanted) withContext(Dispatchers.IO) { ConnectDisconnect(link).run() }
            // lines is the log cursor: each poll asks from this index and moves it to state.next,
            // so no line is appended twice.
            var lines = 0L
            var runObserved = false
            var end = "exited"
            restarting = false
            var asked = System.currentTimeMillis()
            while (isActive) {
                // A null status leaves the loop as if the link had gone, with end still "exited".
                val state = withContext(Dispatchers.IO) { connectStatus(link, Ref.LongRef().also { it.element = lines }) } ?: break
                appendLogs(state.logs)
                lines = state.next
                val clashPort = state.api
                // The first running status with an API port brings the connection Online through
                // follow; the clash == null check keeps this to once per session.
                if (state.state == "running" && clash == null && clashPort != null) {
                    runObserved = true
                    follow(ClashApi(clashPort) { continuity.running })
                    if (told) onNotice(tr("Reconnected"))
                    attempts = 0
                    held = true
                    told = false
                }
                if (state.state == "stopped") {
                    // A restart asked for here is not a real end.
                    end = if (restarting) "restart" else state.end
                    break
                }
                // After a gap of over 20 s between polls, check that the node in use still
                // answers, and restart the core if it does not.
                delay(1_000)
                val now = System.currentTimeMillis()
                // Polls are about one second apart, so a gap over 20 s means the loop was held up;
                // e.g. polls at 0 and 25 000 ms count as a stall.
                val stalled = now - asked > 20_000
                asked = now
                val clashNow = clash
                if (stalled && clashNow != null && !restarting) {
                    // Falls back to the first listed node when inUse gives nothing.
                    val current = inUse() ?: nodes.firstOrNull()?.tag
                    val answers = current != null && withContext(Dispatchers.IO) { AnswerCheck(clashNow, current).run() }
                    if (!answers) {
                        // restarting makes the stopped state that follows count as "restart"
                        // instead of a real end.
                        restarting = true
                        withContext(Dispatchers.IO) { restartLink(link) }
                    }
                }
            }
            withContext(Dispatchers.IO) { ConnectCleanupClose(link).run() }
            // A core that never ran falls back to the proxy path; anything else ends here.
            if (wanted && !runObserved && !restarting && withoutAdapter(end)) {
                connectByProxy(true)
            } else {
                ended(end)
            }
        }
    }

    /** Ends after which the proxy path may be tried instead. */
    private fun withoutAdapter(end: String): Boolean =
        end == "no service" || end == "failed" || end.startsWith("exited")

    /**
     * Runs the local core with a mixed port and points the system proxy at it; fellBack marks that
     * this replaces a failed adapter connect, which also sets noAdapter.
     */
    private fun connectByProxy(fellBack: Boolean = false) {
        val core = local
        val source = source()
        // ended returns Unit, so its call doubles as the return here.
        if (core == null || source == null) return ended("no service")
        val built = builtOf(source)
        val listed = built?.nodes.orEmpty()
        runningTags = listed.mapTo(hashSetOf()) { it.tag }
        continuity.started(NodeContinuity.Listing.of(built))
        staleCore = false
        if (fellBack) noAdapter = true
        connection = Connection.Connecting
        refresh()

        scope.launch {
            // The probe core is stopped before the local core starts.
            withContext(Dispatchers.IO) { stopProbe() }
            probeApi = null
            // The API and the proxy each get their own free loopback port; the API also gets a
            // fresh random token.
            val api = CoreApi(freePort(), token())
            val port = freePort()
            // The same known list names go to the keeper and into the config's routes.
            val known = withContext(Dispatchers.IO) { listedNames() }
            keeper.setRunning(known)
            // Any exception while building the config ends the attempt as "failed".
            val config = runCatching {
                KoneConfig.build(
                    source, rules, api, startTag(selectedNode), false, mode = preferences.mode,
                    bypass = preferences.bypass, mixed = port, direct = preferences.direct,
                    proxied = preferences.proxied, routes = keeper.routesWith(known),
                    blockAds = preferences.blockAds, remoteDns = preferences.remoteDns,
                    directDns = preferences.directDns, ipv6 = preferences.ipv6,
                    hosts = preferences.hosts, nameServers = preferences.nameServers,
                    unmatchedDirect = preferences.unmatchedDirect, region = preferences.region, fakeIp = preferences.fakeIp,
                ).config.toString()
            }.getOrNull() ?: return@launch ended("failed")
            // startCore returns false when the core could not be started.
            val loaded = withContext(Dispatchers.IO) { startCore(core, config) }
            if (!loaded) return@launch ended("failed")

            val running = ClashApi(api) { continuity.running }
            val ready = withContext(Dispatchers.IO) { waitReady(running) }
            // A core that never became ready, or a connection turned off in the meantime, is
            // stopped; the end is "stopped" when unwanted, otherwise the core's own end.
            if (!ready || !wanted) {
                withContext(Dispatchers.IO) { stopCoreAndRestore(core) }
                return@launch ended(if (!wanted) "stopped" else core.end)
            }

            // pointProxy sets the system proxy to this port and returns false when it could not.
            val bound = withContext(Dispatchers.IO) { pointProxy(port) }
            if (!bound) {
                withContext(Dispatchers.IO) { stopCoreAndRestore(core) }
                return@launch ended(if (!wanted) "stopped" else "failed")
            }

            // A non-null proxied marks the proxy path as live; restart relies on it to set
            // restarting instead of asking a service link.
            proxied = port
            if (fellBack) {
                val others = withContext(Dispatchers.IO) { otherVpns() }
                val why = if (others.isEmpty()) "" else " (${others.joinToString()} is on)"
                log(tr("The adapter is unavailable{0}; switching to the system proxy", why))
                onNotice(tr("The adapter is unavailable{0}; using the system proxy", why))
            }
            if (told) onNotice(tr("Reconnected"))
            follow(running)
            attempts = 0
            held = true
            told = false
            restarting = false

            // Check the core and its port once a second until it should end.
            var end: String
            // Each pass checks in turn: turned off, restart asked, core exited, proxy no longer on
            // this port; the first hit sets end and leaves the loop.
            while (true) {
                delay(1000)
                if (!wanted) {
                    end = "stopped"
                    break
                }
                if (restarting) {
                    end = "restart"
                    break
                }
                if (!core.running) {
                    end = core.end
                    break
                }
                // proxyPointsAt checks that the system proxy still targets this port.
                val ours = withContext(Dispatchers.IO) { proxyPointsAt(port) }
                if (!ours) {
                    // The port is lost: stop without reconnecting.
                    wanted = false
                    end = "stopped"
                    break
                }
            }
            // The core is stopped and the proxy restored before ended, which may reconnect at
            // once.
            withContext(Dispatchers.IO) { stopCoreAndRestore(core) }
            proxied = null
            ended(end)
        }
    }

    /**
     * Clears all per-session state, then either schedules a reconnect or goes Idle, sets the
     * notice and restarts the probe.
     */
    private fun ended(end: String) {
        following?.cancel()
        // Persist the closing totals, then reset for the next session.
        scope.launch(Dispatchers.IO) { usage.save(); traffic.save() }
        service = null
        clash = null
        continuity.stopped()
        staleCore = false
        exit = null
        autoNow = null
        drivenPick = null
        standIn = null
        trail.clear()
        rates = 0L to 0L
        seconds = 0L
        // Reconnection.after is asked only while the connection is still wanted and returns null
        // when no retry should follow.
        val retry = if (wanted) Reconnection.after(end, held, attempts) else null
        if (retry != null) {
            // signIns.look runs only on the first failure of an outage.
            if (attempts == 0) signIns.look()
            attempts++
            // Say it once per outage.
            if (attempts == 1 && end != "restart") {
                onNotice(tr("Connection interrupted; reconnecting"))
                told = true
            }
            connection = Connection.Connecting
            notice = null
            refresh()
            // reconnectAfter runs in its own job, so this call returns with the state at
            // Connecting.
            scope.launch { reconnectAfter(retry) }
            return
        }
        // Off the wire: drop back to Idle and note why when it wasn't asked.
        if (wanted && end != "stopped") onNotice(Ends.message(end)?.let { tr(it) } ?: tr("Disconnected"))
        // preferences.connected is cleared only for an end nobody asked for; power already cleared
        // it for a requested stop.
        if (wanted) preferences.connected = false
        wanted = false
        attempts = 0
        connection = Connection.Idle
        // The end's message from Ends, when it has one, stays as the notice while idle.
        notice = Ends.message(end)?.let { tr(it) }
        refresh()
        startProbe()
    }

    fun importText(text: String) = ownNodes.importText(text)
    fun importQr(where: String, pictures: suspend () -> List<BufferedImage>) = ownNodes.importQr(where, pictures)
    fun removeImported(tag: String) = ownNodes.remove(tag)

    fun addSubscription(text: String) = feeds.add(text)

    fun updateSubscription(id: String) {
        feeds.update(id)
    }

    /**
     * Delegates to the halving search below, passing this model for the accepts check.
     */
    private fun acceptedNodes(managed: JsonObject, nodes: List<JsonObject>): List<JsonObject> =
        acceptedNodesKeep(this, managed, nodes)

    /** The nodes of [part] that the core accepts beside [managed]: a part that fails is halved until each bad node stands alone. */
    private fun acceptedNodesKeep(model: AppModel, managed: JsonObject, part: List<JsonObject>): List<JsonObject> {
        // An empty or accepted part is kept whole, so a clean list costs one check. Example: eight
        // nodes with one bad: 8 fails, the good half of 4 passes, and the bad 4 splits to 2 and
        // then 1, dropping only the bad node.
        if (part.isEmpty() || model.accepts(Merge.into(managed, listOf(part)).source)) return part
        // A single node that fails on its own is dropped.
        if (part.size == 1) return emptyList()
        val half = part.size / 2
        return acceptedNodesKeep(model, managed, part.subList(0, half)) + acceptedNodesKeep(model, managed, part.subList(half, part.size))
    }

    fun editSubscription(id: String, name: String, url: String, hours: Int, leaveOut: String = ""): Boolean =
        feeds.edit(id, name, url, hours, leaveOut)

    fun removeSubscription(id: String) = feeds.remove(id)

    fun copyLink(tag: String, copy: (String) -> Unit) = ownNodes.copyLink(tag, copy)

    /**
     * Only one test runs at a time, and the auto entry cannot be tested.
     */
    fun testSpeed(tag: String) {
        val core = Places.core ?: run { tell(tr("Speed tests need KOne installed"), error = true); return }
        val source = source() ?: return
        if (speedTesting != null || tag == "auto") return
        speedTesting = tag
        refresh()
        scope.launch {
            val result = withContext(Dispatchers.IO) { testSpeedResult(core, source, tag) }
            // If the node's tag was not carried across a rename during the test, speedTesting
            // became "" and the result is dropped.
            val tested = speedTesting ?: ""
            speedTesting = null
            if (tested.isNotEmpty()) {
                // A result counts when it measured at least one direction.
                if (result?.down != null || result?.up != null) speeds[tested] = result!!
                else tell(tr("{0} did not carry the test", nameOf(tested)), error = true)
            }
            refresh()
        }
    }

    fun showQr(tag: String?) = ownNodes.showQr(tag)

    fun addNode() = ownNodes.add()

    fun editNode(tag: String) = ownNodes.edit(tag)

    fun cancelNode() = ownNodes.cancel()

    fun saveNode(draft: NodeDraft) = ownNodes.save(draft)

    fun exportLinks(): String = ownNodes.exportLinks()

    // ── Quality checks ──────────────────────────────────────────────────────

    /** Checks every node through the running kernel, or through the probe kernel when none runs. */
    fun testAll() {
        // running and probing are captured so the job below can tell, node by node, whether its
        // api is still current.
        val running = clash
        val probing = probeApi
        // Nothing to test against when neither a core nor a probe is up.
        val api = running ?: probing?.let { ClashApi(it) } ?: return
        if (testing) return
        testing = true
        refresh()
        scope.launch {
            // The check compares identity, so a core or probe started meanwhile stops further
            // measurements through the old api.
            measure(api) { if (running != null) clash === running else probeApi === probing }
            testing = false
            refresh()
        }
    }

    /** Time every node, at most eight at a time. */
    private suspend fun measure(api: ClashApi, current: () -> Boolean) {
        // Stamped when the sweep starts, and untilSweep counts the next one from this stamp.
        swept = System.currentTimeMillis()
        // At most eight delay tests run at once; awaitAll returns only when all nodes are done.
        val gate = Semaphore(8)
        coroutineScope {
            nodes.map { node ->
                val tested = continuity.measuring(node.tag)
                // tested is the lookup from continuity.measuring, which returns the node's tag
                // after the measurement.
                async { measureGate(gate, tested, current, api) }
            }.awaitAll()
        }
    }

    /**
     * After a node change the listing is rebuilt, and the probe restarts only when no connection
     * is up.
     */
    private fun nodesChanged() {
        loadNodes()
        if (connection == Connection.Idle) startProbe()
    }

    private fun tell(message: String, error: Boolean) {
        // A new Pair on each call, so the identity check below matches only this placard even when
        // the same text is told again.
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
        // Modes outside KoneConfig.MODES are ignored.
        if (mode !in KoneConfig.MODES) return
        preferences.mode = mode
        tools = tools.copy(mode = mode)
        // A running core switches mode live, without a restart.
        clash?.let { api -> scope.launch(Dispatchers.IO) { api.mode(mode) } }
    }

    fun setBypass(program: String, straight: Boolean) = ruleBook.setBypass(program, straight)

    fun addSite(text: String, direct: Boolean): Boolean = ruleBook.addSite(text, direct)
    fun removeSite(site: String) = ruleBook.removeSite(site)

    // The node in use: a failover stand-in beats the selection
    private fun inUse(): String? {
        // Then the selection: with none, the first node; auto resolves to the driven pick, then
        // Automatic's last choice, then the lowest delay; a region resolves to its pick; anything
        // else is the tag itself.
        standIn?.let { return it }
        val selected = selectedNode ?: return nodes.firstOrNull()?.tag
        if (selected == "auto") return drivenPick ?: autoNow ?: autoPick()?.tag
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
    fun importRules(text: String): String = ruleBook.import_(text)
    fun importRulesFrom(text: String) = ruleBook.importAndSay(text)
    fun updateLists(force: Boolean = false) = keeper.update(force)
    fun removeRule(index: Int) = ruleBook.remove(index)
    fun setRuleAction(index: Int, action: String) = ruleBook.setAction(index, action)

    fun copyRules(copy: (String) -> Unit) = ruleBook.copy(copy)

    fun moveRule(index: Int, up: Boolean) = ruleBook.move(index, up)
    fun watchConnections(on: Boolean) = connections.watch(on)

    fun seen(on: Boolean) {
        // Repeating the current value does nothing.
        if (inSight == on) return
        inSight = on
        resting?.cancel()
        resting = null
        if (on) {
            // The probe starts again only when idle and when neither its api nor its process is
            // up.
            if (connection == Connection.Idle && probeApi == null && probe?.running != true) startProbe()
            // a stale sweep is caught up at once
            if (Sweeps.stale(System.currentTimeMillis() - swept, nodes.size)) sweepNow.trySend(Unit)
        } else restSoon()
    }

    // Rests the probe once the model has been unseen and idle for two minutes
    private fun restSoon() {
        if (inSight || connection != Connection.Idle) return
        resting?.cancel()
        // A later seen(true) cancels this job; the check after the delay also covers a connection
        // started in the meantime.
        resting = scope.launch {
            delay(120_000)
            if (!inSight && connection == Connection.Idle) {
                probeApi = null
                withContext(Dispatchers.IO) { probe?.stop() }
            }
        }
    }

    /**
     * Logs what changed; with a running core, lost networks are reported to it, watch is nudged to
     * re-test and gained networks start a sign-in check; any gained network also asks for a sweep.
     */
    internal fun networkChanged(change: NetworkChanges.Change) {
        log(
            when {
                // Nothing gained means every change was a loss; nothing lost means there were only
                // additions.
                change.gained.isEmpty() -> tr("The network went away")
                change.lost.isEmpty() -> tr("Another network joined")
                else -> tr("The network changed")
            }
        )
        clash?.let { api ->
            if (change.lost.isNotEmpty()) scope.launch(Dispatchers.IO) { cc.selnobex.kone.app.networkChanged(api) }
            nudges.trySend(Unit)
            if (change.gained.isNotEmpty()) signIns.look()
        }
        if (change.gained.isNotEmpty()) sweepNow.trySend(Unit)
    }

    // Waits until the next sweep is due or one is asked for
    private suspend fun untilSweep() {
        while (true) {
            // Example: swept at 1 000 000, an interval of 60 000 and now 1 050 000 give due = 10
            // 000 ms.
            val due = swept + Sweeps.every(inSight, nodes.size) - System.currentTimeMillis()
            if (due <= 0) return
            // capped so a changed schedule is noticed
            if (withTimeoutOrNull(min(due, 15_000)) { sweepNow.receive() } != null) return
        }
    }

    // Counts traffic every five seconds while this api is current and the connections page isn't showing
    internal suspend fun countTraffic(api: ClashApi) {
        // traffic.forget is called once before counting starts for this api.
        traffic.forget()
        // Stops as soon as another client, or none, replaces this one.
        while (clash === api) {
            delay(5_000)
            if (connections.showing) continue
            val snapshot = withContext(Dispatchers.IO) { fetchTraffic(api) } ?: continue
            connections.count(snapshot)
        }
    }

    fun sendSite(site: String, direct: Boolean) { connections.sendSite(site, direct) }

    fun takeAdvice(site: String) { connections.takeAdvice(site) }
    fun dismissAdvice(site: String) { connections.dismissAdvice(site) }

    fun showUsage(span: Int?) { connections.showUsage(span) }

    fun closeConnection(id: String?) { connections.close(id) }

    /** Applies a changed setting according to the connection state. */
    private fun reload() {
        when (connection) {
            Connection.Idle -> {}
            Connection.Online -> restart()
            // Remembered and applied once the connection is online.
            Connection.Connecting -> staleCore = true
        }
    }

    /**
     * Any client other than the current core is always asked; the current core is asked only about
     * tags its running config defines.
     */
    internal fun asks(api: ClashApi, tag: String): Boolean = api !== clash || carried(tag)

    /**
     * Only while Online. On the proxy path the monitor loop sees restarting and ends with
     * "restart"; on the service path restartLink is called and the poll loop maps the stop to
     * "restart".
     */
    private fun restart() {
        if (connection != Connection.Online) return
        if (proxied != null) {
            restarting = true
            return
        }
        val link = service ?: return
        restarting = true
        scope.launch(Dispatchers.IO) { restartLink(link) }
    }

    /** Picks how apps reach the tunnel, "Adapter" or "Proxy", and restarts the core to apply it. */
    fun pickWay(way: String) {
        if (way != "Adapter" && way != "Proxy") return
        preferences.way = way
        noAdapter = false
        tools = tools.copy(way = way)
        restart()
    }

    /** Marks the connection online for [api] and starts watching it. */
    private fun follow(api: ClashApi) {
        clash = api
        connection = Connection.Online
        seconds = 0L
        refresh()
        // A setting changed while connecting is applied now that it is live.
        if (staleCore) { staleCore = false; scope.launch { restart() } }

        // AppModelFollow runs the per-session loops for this api; ended cancels the job.
        following = scope.launch { with(AppModelFollow(api, this@AppModel)) { follow() } }
    }

    /** Steers the selected node for as long as [api] is the current core. */
    internal suspend fun watch(api: ClashApi) {
        // The first check comes 5 s after the session goes online.
        delay(5000L)
        while (true) {
            // Exits once this client is no longer the current one.
            if (clash !== api) return
            val chosen = selectedNode
            val region = regionOf(chosen)
            // "auto" is driven here only while auto is on; otherwise it falls through to
            // region or guard.
            if (chosen == "auto" && auto) {
                steerAutomatic(api)
            } else if (region != null) {
                steerRegion(api, region)
            } else if (chosen != null) {
                guard(api, chosen)
            }

            val tag = inUse()
            if (tag != null) {
                // Three or more failures on the node in use start a sign-in check; two or more
                // answers are reported to the sign-in helper.
                if (health.failing(tag) >= 3) {
                    signIns.look()
                } else if (health.answering(tag) >= 2) {
                    signIns.answered()
                }
                // Sweeps.afterFailure decides from the failure count and the time since the last
                // sweep whether to sweep now.
                if (Sweeps.afterFailure(health.failing(tag), System.currentTimeMillis() - swept)) {
                    sweepNow.trySend(Unit)
                }
            }
            // Checks again on a nudge, or after 15 seconds at the latest.
            withTimeoutOrNull(15000L) { nudges.receive() }
        }
    }

    /**
     * Tests Automatic's current node, then lets steer pick a move; a successful move also closes
     * connections through a node that was failing.
     */
    private suspend fun steerAutomatic(api: ClashApi) {
        // The driven pick is used first; without one the core is asked which node Automatic
        // currently uses.
        val current = drivenPick ?: withContext(Dispatchers.IO) { currentAuto(api) }
        if (current != null) testOne(api, current)
        // The core or the selection may have changed during the test, in which case nothing is
        // steered.
        if (clash !== api || selectedNode != "auto") return

        // steer.next returns null to stay put, or a tag to move to.
        val next = steer.next(current, nodes.map { it.tag })
        if (next != null && withContext(Dispatchers.IO) { selectAutoNode(api, next) }) {
            // Connections through a failing node are dropped once it is left.
            if (current != null && health.failing(current) >= 3) closeVia(api, current)
            drivenPick = next
            log(tr("Automatic: {0}", nameOf(next)))
        }
        // autoNow keeps the last known pick for inUse and the dashboard even when no switch was
        // made.
        autoNow = drivenPick ?: current
        refresh()
    }

    // A selection of the form "auto@<region>" names a region, if that region exists.
    private fun regionOf(selected: String?): String? {
        if (selected == null || !selected.startsWith(AUTO_PREFIX)) return null
        val id = selected.removePrefix(AUTO_PREFIX)
        // An unknown category, or one with too few nodes, yields null, so an "auto@" selection
        // whose region is gone is treated as a plain tag.
        return id.takeIf { it in regions() }
    }

    // Regions are categories holding at least two nodes.
    private fun regions(): Set<String> =
        nodes.groupBy { categoryOf(it) }.filterValues { it.size >= MIN_REGION }.keys

    private fun regionNodes(id: String): List<SourceNode> = nodes.filter { categoryOf(it) == id }

    // Prefers the node already driven, then the healthiest, then the lowest known delay, then the first.
    private fun regionPick(id: String): SourceNode? {
        val pool = regionNodes(id)
        // Example: for pool [a, b, c] with drivenPick b, b is kept even if a is healthier.
        drivenPick?.let { tag -> pool.firstOrNull { it.tag == tag }?.let { return it } }
        health.best(pool.map { it.tag })?.let { tag -> return pool.first { it.tag == tag } }
        // Nodes whose delay is null (tested without an answer) or missing (never tested) are left
        // out of the delay ranking.
        val everMeasured = pool.filter { delays[it.tag] != null }
        return everMeasured.minByOrNull { delays[it.tag]!! } ?: pool.firstOrNull()
    }

    /**
     * A region selection becomes its current pick, and any other selection is passed through
     * unchanged.
     */
    fun startTag(selected: String?): String? = regionOf(selected)?.let { regionPick(it)?.tag } ?: selected

    private fun regionNode(id: String): Node {
        val pick = regionPick(id)
        val name = if (pick != null) "Automatic \u00b7 " + pick.name else "Automatic"
        return Node(
            id = AUTO_PREFIX + id,
            name = name,
            country = pick?.country,
            category = id,
            delay = pick?.let { delays[it.tag] },
            tested = delays.containsKey(pick?.tag),
        )
    }

    // Keeps the region's current node unless the steer picks another one and switching to it succeeds.
    private suspend fun steerRegion(api: ClashApi, id: String) {
        val pool = regionNodes(id).map { it.tag }
        // A driven pick outside this region is ignored, as is the core's current choice when it is
        // not a member.
        val current = drivenPick?.takeIf { it in pool }
            ?: withContext(Dispatchers.IO) { currentRegion(api) }?.takeIf { it in pool }

        current?.let { testOne(api, it) }
        if (clash !== api || regionOf(selectedNode) != id) return

        // With fewer than two tested members, up to four others are measured so that steer has
        // something to compare.
        if (pool.count { health.tested(it) } < 2) {
            measureSome(api, pool.filterNot { it == current }.take(4))
        }

        val next = steer.next(current, pool)
        val landed = next != null && withContext(Dispatchers.IO) { selectRegionNode(api, next) }
        // When steer stays or the switch fails, the current node is kept as the driven pick.
        if (!landed) {
            drivenPick = current
            refresh()
            return
        }

        if (current != null && health.failing(current) >= 3) closeVia(api, current)
        drivenPick = next
        log(tr("Automatic in {0}: {1}", id, nameOf(next)))
        refresh()
    }

    /**
     * Retests the chosen node and any stand-in. Goes back to the chosen node once it answers again;
     * otherwise, with failover on, moves away from a node that keeps failing to the best other one,
     * measuring up to five of the fastest known ones first when none is known to be good.
     */
    private suspend fun guard(api: ClashApi, chosen: String) {
        testOne(api, chosen)
        standIn?.let { testOne(api, it) }
        if (clash !== api || selectedNode != chosen) return
        val away = standIn
        val failedNode = away ?: chosen
        if (away != null && health.answering(chosen) >= 2) {
            val back = withContext(Dispatchers.IO) { AppModelSelectChosen(api, chosen).select() }
            if (!back) return
            standIn = null
            closeVia(api, away)
            tellConnection(tr("Back on {0}", nameOf(chosen)))
            return
        }
        // Failover needs the setting on and at least three failures on the node being left.
        if (!preferences.failover || health.failing(failedNode) < 3) return
        val candidates = nodes.map { it.tag } - chosen - failedNode
        // When health knows no good candidate, the five with the lowest delay (untested ones sort
        // last as Int.MAX_VALUE) are measured and health is asked again; if it still has none,
        // nothing changes.
        val next = health.best(candidates) ?: run { measureSome(api, candidates.sortedBy { delays[it] ?: Int.MAX_VALUE }.take(5)); health.best(candidates) } ?: return
        if (clash !== api) return
        val js = withContext(Dispatchers.IO) { AppModelSelectBest(api) { next }.select() }
        if (!js) return
        standIn = next
        closeVia(api, failedNode)
        tellConnection("${nameOf(chosen)} is not answering; using ${nameOf(next)}")
    }

    /** Measures one node's delay and records it in the health and delay tables. */
    suspend fun testOne(api: ClashApi, tag: String) {
        // Skips tags the current core does not define.
        if (!asks(api, tag)) return
        // now gives the node's tag after measuring, or null if it left the listing;
        // continuity.running is the listing the test runs against.
        val now = continuity.measuring(tag)
        val tested = continuity.running
        val d = withContext(Dispatchers.IO) { measureDelay(api, tag, tested) }
        // The client may have been replaced while measuring; the result then belongs to no running node.
        if (clash !== api) return
        val next = now() ?: return
        health.record(next, d)
        delays[next] = d
        refresh()
    }

    /**
     * Unlike measure, no gate is used; the callers pass at most five tags.
     */
    private suspend fun measureSome(api: ClashApi, tags: List<String>): List<Unit> = coroutineScope {
        tags.map { tag -> async { testOne(api, tag) } }.awaitAll()
    }

    private suspend fun closeVia(api: ClashApi, tag: String): Unit = withContext(Dispatchers.IO) { CloseViaAction(api, tag).run() }

    /** The node's name, else "Through" and the country of a via tag, else the tag itself. */
    private fun nameOf(tag: String): String {
        nodes.firstOrNull { it.tag == tag }?.name?.let { return it }
        return UserRules.viaOf(tag)?.let { "Through " + (Countries.byCode(it)?.en ?: it) } ?: tag
    }

    /**
     * The same message goes to the log, the notice callback and the dashboard hint.
     */
    private fun tellConnection(message: String) {
        log(message)
        onNotice(message)
        hint(message)
    }

    /** Finds the exit address: up to three tries, two seconds apart. */
    suspend fun detectExit() {
        for (tryNumber in 0 until 3) {
            // ExitTrace.detect goes through proxied when it is set; only a found address is
            // written back, on the main dispatcher.
            ExitTrace.detect(proxied)?.let {
                withContext(Dispatchers.Main) { exit = it; refresh() }
                return
            }
            delay(2_000)
        }
    }

    // Keeps measuring delays for as long as [api] stays the active controller.
    internal suspend fun testDelays(api: ClashApi) {
        // Alternates a full sweep and a wait until this client stops being current.
        while (clash === api) {
            measure(api) { clash === api }
            untilSweep()
        }
    }

    /**
     * Starts the probe core with a config that has tun off and a fresh API port, then sweeps
     * delays while Idle.
     */
    private fun startProbe() {
        val probe = probe ?: return
        // Cleared at once so nothing uses the previous probe's api while the new one starts.
        probeApi = null
        val source = source() ?: return
        val apis = CoreApi(freePort(), token())
        val config = runCatching {
            KoneConfig.build(source, rules, apis, tun = false, region = preferences.region)
                .config.toString()
        }.getOrNull() ?: return
        scope.launch {
            if (!withContext(Dispatchers.IO) { startProbeNow(probe, config) }) return@launch
            // Set only once the probe has started; testAll, the diagnosis and the site tools read
            // it.
            probeApi = apis
            val probeClash = ClashApi(apis)
            val ready = withContext(Dispatchers.IO) { waitReady(probeClash) }
            // Arms the two-minute rest in case the app is already out of sight.
            restSoon()
            // Stops when another probe replaces this one or a connection begins.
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
        // Checked again because init and the periodic loop call syncNow directly, not through
        // syncManaged.
        if (account.binding == null || syncingManaged || key.busy) return
        syncingManaged = true
        managedSyncStatus = null
        refresh()
        try {
            // Any exception from the sync counts as Failed.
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
            // Revoked is also shown as a placard on the nodes page.
            if (result == Sync.Revoked) tell(tr(managedSyncStatus!!.first), true)
        } finally {
            // finally clears the flag even when afterSync throws or the job is cancelled.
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
            // Revoked tears down like a fresh claim, then goes to the key screen with the message,
            // or stays on the dashboard with local nodes when any remain.
            Sync.Revoked -> {
                wanted = false
                preferences.connected = false
                service?.let { scope.launch(Dispatchers.IO) { AfterSyncDisconnect(it).run() } }
                probe?.stop()
                probeApi = null
                // nodes is emptied before loadNodes so the check below reflects only the reload.
                nodes = emptyList()
                local?.stop()
                SystemProxy.restore()
                proxied = null
                loadNodes()
                if (!preferences.localNodes && nodes.isEmpty()) {
                    screen = Screen.Key
                    key = KeyState(error = result.message)
                } else {
                    preferences.localNodes = true
                    screen = Screen.Dashboard
                }
            }
            else -> if (nodes.isEmpty()) notice = result.message
        }
        refresh()
    }

    /**
     * Builds the config with a fixed API port and token just for checking and pipes it to the
     * core's check command on stdin; exit code 0 within 30 s means accepted. With no core binary,
     * any buildable source is accepted.
     */
    internal fun accepts(source: JsonObject): Boolean {
        val content = runCatching {
            KoneConfig.build(source, rules, CoreApi(9090, "check")).config.toString()
        }.getOrNull() ?: return false
        val binary = Places.core ?: return true
        val process = ProcessBuilder(binary.path, "check", "-c", "stdin")
            .redirectErrorStream(true).start()
        process.outputStream.use { it.write(content.toByteArray(Charsets.UTF_8)) }
        // The output is read to its end before waiting for the process to exit.
        process.inputStream.readBytes()
        // A timed-out wait short-circuits before exitValue, which throws for a process still
        // running.
        return process.waitFor(30, TimeUnit.SECONDS) && process.exitValue() == 0
    }

    /**
     * The merged config source: the first candidate that builds, going from all nodes,
     * to imports without subscription nodes, to no nodes at all; falls back to the last.
     */
    private fun merged(): Merge.Merged? {
        val managed = baseSource()
        // First the imports, then one list per subscription in order; merged groups keep this
        // order, which loadNodes relies on.
        val all = listOf(imports.all) + subscriptions.all.map { it.kept.nodes }
        val tiers = listOf(
            all,
            listOf(imports.all) + subscriptions.all.map { emptyList<JsonObject>() },
            all.map { emptyList<JsonObject>() },
        )
        // Example: if a subscription node breaks the build, the first tier fails and the second,
        // with imports only, is used.
        return tiers.asSequence().map { Merge.into(managed, it) }
            .firstOrNull { builds(it.source) } ?: Merge.into(managed, all.map { emptyList<JsonObject>() })
    }

    /** Whether a source builds. */
    private fun builds(source: JsonObject): Boolean =
        runCatching { KoneConfig.build(source, rules, CoreApi(9090, "list")) }.isSuccess

    /** Just the merged source. */
    private fun source(): JsonObject? = merged()?.source

    /** The built config for a source, or null when it fails to build. */
    private fun builtOf(source: JsonObject): KoneConfig.Built? =
        runCatching { KoneConfig.build(source, rules, CoreApi(9090, "list")) }.getOrNull()

    /** Rebuilds the node listing, its groups and the selected tab from the merged source. */
    private fun loadNodes() {
        val merged = merged()
        // The first group holds the imported tags.
        importedOrder = merged?.groups?.firstOrNull() ?: emptyList()
        importedTags = importedOrder.toSet()
        // Groups after the first line up with subscriptions.all; each tag maps to the subscription
        // that supplied it, a later duplicate winning in toMap.
        subscribed = merged?.let { m ->
            subscriptions.all.zip(m.groups.drop(1))
                .flatMap { (sub, tags) -> tags.map { it to sub } }.toMap()
        } ?: emptyMap()
        val built = merged?.source?.let { builtOf(it) }
        nodes = built?.nodes ?: emptyList()
        // A changed listing makes the probe's api stale.
        if (continuity.listed(NodeContinuity.Listing.of(built))) probeApi = null
        // Health keeps data only for tags still listed.
        health.forget(nodes.map { it.tag }.toHashSet())
        val present = nodes.mapNotNull { it.country }.toHashSet()
        // Country codes are kept in the order of Countries.all.
        val countries = Countries.all.map { it.code }.filter { it in present }
        ruleBook.countriesChanged(countries)
        // A tab that no longer exists is replaced by Automatic for an auto selection, else the
        // selected node's category, else the selected region.
        if (tab !in categories()) tab = when {
            selectedNode == "auto" && auto -> "Automatic"
            // Prefer the selected node's category over the first node's.
            regionOf(selectedNode) == null -> categoryOf(nodes.firstOrNull { it.tag == selectedNode } ?: nodes.firstOrNull())
            else -> regionOf(selectedNode)!!
        }
        refresh()
    }

    /** The category a node is listed under: its country, else its import or subscription. */
    private fun categoryOf(node: SourceNode?): String {
        // A known country code wins, shown by its zh name; import and subscription names are used
        // only for nodes without one.
        node?.country?.let { Countries.byCode(it)?.zh?.let { name -> return name } }
        if (node == null) return "Node"
        if (node.tag in importedTags) return "Imported"
        return subscribed[node.tag]?.name ?: "Node"
    }

    /** Categories in display order: Automatic when offered, then each node's category. */
    private fun categories(): List<String> =
        (if (auto) listOf("Automatic") else emptyList()) + nodes.map(::categoryOf).distinct()

    /** Automatic is offered only with at least two nodes. */
    private val auto get() = nodes.size >= 2

    /** Automatic's pick: the node it last chose, else the one with the lowest measured delay. */
    private fun autoPick() =
        autoNow?.let { now -> nodes.firstOrNull { it.tag == now } }
            ?: nodes.filter { delays[it.tag] != null }
                .minByOrNull { delays[it.tag]!! }

    private fun autoNode(): Node {
        val pick = autoPick()
        return Node(
            "auto", pick?.let { "Automatic · ${it.name}" } ?: "Automatic",
            pick?.country, "Automatic", pick?.let { delays[it.tag] }, pick != null)
    }

    /** Shows a hint that clears itself after six seconds unless replaced. */
    private fun hint(text: String) {
        // The timer clears the hint only if the same text is still showing.
        hint = text
        refresh()
        scope.launch {
            delay(6000)
            if (hint == text) { hint = null; refresh() }
        }
    }

    /** Shows a notice. */
    private fun say(text: String) { notice = text; refresh() }

    internal fun appendLogs(lines: List<String>) {
        if (lines.isEmpty()) return
        // Keep at most the last 500 lines overall
        val kept = lines.takeLast(500)
        // Example: 450 lines held and 100 arriving give remove = 50, leaving exactly 500.
        val remove = (logs.size + kept.size - 500).coerceAtLeast(0)
        if (remove > 0) logs.removeRange(0, remove)
        logs.addAll(kept)
    }

    internal fun log(line: String) {
        // The add goes through scope, so it happens on the scope's dispatcher whichever thread
        // calls log.
        scope.launch {
            logs.add(line)
            // Drop from the top once we're over 500
            if (logs.size > 500) logs.removeRange(0, logs.size - 500)
        }
    }

    /**
     * tested is true whenever delays has the key, even with a null delay from a node that did not
     * answer.
     */
    private fun shown(node: SourceNode): Node = Node(
        node.tag, node.name, node.country, categoryOf(node), delays[node.tag],
        node.tag in delays, node.tag in importedTags, node.type,
        health.loss(node.tag), speeds[node.tag], health.samples(node.tag),
    )

    /**
     * Updates only the live figures: rates.first is shown as download and rates.second as upload,
     * each divided by 1024.
     */
    internal fun refreshTelemetry() {
        dashboard = (
            dashboard.copy(
                downKbps = rates.first / 1024.0, upKbps = rates.second / 1024.0, seconds = seconds,
                expiry = Expiry.hint(account.binding?.expiresAt),
                trail = trail.toList(),
            )
        )
    }

    internal fun refresh() {
        // Keep the selection while it still names auto, a region or a listed node; else take the first node
        val selected = selectedNode?.takeIf { it == "auto" && auto || regionOf(it) != null || nodes.any { node -> node.tag == it } }
            ?: nodes.firstOrNull()?.tag
        // Each node is converted once, and both the dashboard and the nodes page use the result.
        val listed = nodes.map(::shown)
        val regional = regions()
        // Each region category gets its Automatic entry placed before its members.
        val regionalNodes = listed.groupBy(Node::category).flatMap { (category, members) ->
            if (category in regional) listOf(regionNode(category)) + members else members
        }
        dashboard = (
            DashboardState(
                categories = categories(),
                nodes = buildList {
                    if (auto) add(autoNode())
                    addAll(regionalNodes)
                },
                tab = tab, selected = selected, connection = connection, exit = exit,
                downKbps = rates.first / 1024.0, upKbps = rates.second / 1024.0, seconds = seconds,
                notice = notice, hint = hint, canImport = true,
                expiry = Expiry.hint(account.binding?.expiresAt),
                proxied = proxied != null,
                standIn = standIn?.let(::nameOf), trail = trail.toList(),
                signIn = signIns.state,
                pausedUntil = pausedUntil?.let {
                    // Shown as local hours and minutes, with seconds and nanos zeroed.
                    Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalTime()
                        .withSecond(0).withNano(0).toString()
                },
            )
        )
        nodesPage = (
            NodesState(
                sections = buildList {
                    // Managed nodes are those neither imported nor supplied by a subscription.
                    val managedNodes = listed.filterNot { it.id in importedTags || subscribed.containsKey(it.id) }
                    add(
                        NodeSection(
                            id = "managed", kind = SourceKind.Managed, title = "Managed",
                            nodes = managedNodes,
                            error = managedSyncStatus?.takeIf { it.second }?.first,
                            updating = syncingManaged,
                            canSync = account.binding != null,
                            status = managedSyncStatus?.takeIf { !it.second }?.first,
                        )
                    )

                    if (importedTags.isNotEmpty())
                        add(NodeSection(
                            id = "imported", kind = SourceKind.Imported,
                            title = "Imported", nodes = listed.filter { it.id in importedTags },
                        ))

                    subscriptions.all.forEach { subscription ->
                        add(NodeSection(
                            id = subscription.id, kind = SourceKind.Subscription,
                            title = subscription.name, nodes = listed.filter {
                                subscribed[it.id]?.id == subscription.id
                            },
                            info = subscription.info, updated = subscription.updated,
                            error = subscription.error,
                            hours = subscription.hours,
                            url = subscription.url,
                            updating = feeds.updating(subscription.id),
                            leaveOut = subscription.leaveOut,
                            left = subscription.kept.left,
                        ))
                    }
                },
                editing = ownNodes.editing, qr = ownNodes.qr,
                speedTesting = speedTesting, selected = selected, testing = testing,
                notice = nodesNotice?.first, noticeIsError = nodesNotice?.second ?: false,
            )
        )
    }

    /**
     * Binding port 0 on loopback lets the system choose a free port; the socket is closed and only
     * the number is returned.
     */
    internal fun freePort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    internal fun token(): String {
        // 16 random bytes written as 32 lowercase hex characters.
        val format = HexFormat.of()
        return format.formatHex(ByteArray(16).also { SecureRandom().nextBytes(it) })
    }

    companion object {
        private const val SLEPT_MILLIS = 20000L
        private const val AUTO_NAME = "Automatic"
        private const val REGION_AUTO = "auto@"
        private const val IMPORTED_NAME = "Imported"
        const val WAY_ADAPTER = "Adapter"
        const val WAY_PROXY = "Proxy"
    }
}
