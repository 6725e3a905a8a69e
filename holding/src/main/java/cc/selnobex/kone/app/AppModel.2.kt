package cc.selnobex.kone.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.CoreApi
import cc.selnobex.kone.core.LocalCore
import cc.selnobex.kone.core.Probe
import cc.selnobex.kone.core.ReachCheck
import cc.selnobex.kone.core.RuleSets
import cc.selnobex.kone.core.ServiceLink
import cc.selnobex.kone.core.SourceNode
import cc.selnobex.kone.core.Speed
import cc.selnobex.kone.core.UserRules
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Rules
import cc.selnobex.kone.shared.Why
import cc.selnobex.kone.ui.Connection
import cc.selnobex.kone.ui.DashboardState
import cc.selnobex.kone.ui.KeyState
import cc.selnobex.kone.ui.NodesState
import cc.selnobex.kone.ui.ToolsState
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

class AppModel(
    internal val scope: CoroutineScope,
    internal val preferences: Preferences,
) {
    private val personalSource = JsonObject(mapOf("outbounds" to JsonArray(emptyList())))
    internal val account = Account(BindingStore(Places.data, Vault.forThisComputer()), Places.deviceName) { log(it) }

    /** Folder holding the rule sets, with forward slashes. */
    internal val rules: String by lazy {
        // Lazy, so the rule sets are only ensured on first use; backslashes become forward
        // slashes.
        Places.rules?.path?.replace('\\', '/') ?: RuleSets.ensure(File(Places.data, "rules"))
    }

    /**
     * Both are null when Places.core is null.
     */
    internal val probe: Probe? = Places.core?.let { Probe(it) }
    private val local: LocalCore? = Places.core?.let { LocalCore(it, ::log) }

    private val imports = Imports(File(Places.data, "imported.bin"), Vault.forThisComputer())
    private var importedTags: Set<String> = emptySet()
    private var importedOrder: List<String> = emptyList()

    private val ownNodes = OwnNodes(scope, imports, object : OwnNodes.Host {
        override val managed get() = baseSource()
        override val selected get() = selectedNode
        override val imported get() = importedOrder

        // The outbounds of the merged source, and every tag its groups refer to.
        override fun own(): OwnNodes.Own {
            // No merged source gives no outbounds and no group tags.
            val merged = merged() ?: return OwnNodes.Own(emptyList(), emptySet())
            // A missing or non-array outbounds field gives an empty list; entries that are not
            // objects are skipped.
            val outbounds = (merged.source["outbounds"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: emptyList()
            // Group members are flattened into one set, so a tag used by several groups appears
            // once.
            return OwnNodes.Own(outbounds, merged.groups.flatten().toSet())
        }

        override fun nameOf(tag: String) = this@AppModel.nameOf(tag)
        override fun inUse() = this@AppModel.inUse()
        override fun accepts(source: JsonObject) = this@AppModel.accepts(source)
        override fun accepted(managed: JsonObject, nodes: List<JsonObject>) = acceptedNodes(managed, nodes)
        override fun nodesChanged(gone: String?) {
            // A node that went away loses its delay so stale readings don't linger.
            gone?.let { delays.remove(it) }
            this@AppModel.nodesChanged()
        }
        override fun restart() = this@AppModel.restart()
        override fun refresh() = this@AppModel.refresh()
        override fun tell(message: String, error: Boolean) = this@AppModel.tell(message, error)
        override fun imported(message: String, good: Boolean) {
            // Success clears the notice and shows a hint; failure goes through say.
            if (good) {
                this@AppModel.notice = null
                this@AppModel.hint(message)
            } else {
                say(message)
            }
        }
        override fun addSubscription(link: String) = feeds.keep(link)
    })

    private val speeds = HashMap<String, Speed>()
    private var speedTesting: String? = null

    private val subscriptions = Subscriptions(File(Places.data, "subscriptions.bin"), Vault.forThisComputer())
    private val feeds = SubscriptionUpdates(scope, subscriptions, object : SubscriptionUpdates.Host {
        override val managed get() = baseSource()
        override val proxied get() = this@AppModel.proxied
        // Null when no node is selected or the selected node did not come from a subscription.
        override val inUse get() = selectedNode?.let { subscribed[it]?.id }
        override fun accepted(managed: JsonObject, nodes: List<JsonObject>) = acceptedNodes(managed, nodes)
        override fun refresh() = this@AppModel.refresh()
        override fun nodesChanged() = this@AppModel.nodesChanged()
        // This resolves to the nodesChanged just below, not to AppModel.reload, so a subscription
        // reload only refreshes the node list.
        override fun reload() = nodesChanged()
        override fun restart() = this@AppModel.restart()
        override fun tell(message: String, error: Boolean) = this@AppModel.tell(message, error)
        override fun notice(text: String) = onNotice(text)
    })
    private var subscribed: Map<String, Subscription> = emptyMap()
    private var runningTags: Set<String> = emptySet()

    internal val health = Health()
    private val steer = Steer(health)
    private var drivenPick: String? = null
    private var standIn: String? = null

    internal val continuity = NodeContinuity(object : NodeContinuity.Host {
        override val selected get() = this@AppModel.selectedNode
        // Countries named in the cleaned user rules, without repeats.
        override val through get() = Rules.countries(UserRules.clean(preferences.rules)).toSet()
        override fun keep(tag: String) = selectNode(tag)

        // Tags were renamed (new tag -> old tag): move per-node state over to the new tags.
        override fun carry(carry: Map<String, String>) {
            cc.selnobex.kone.app.carry(delays, carry)
            cc.selnobex.kone.app.carry(speeds, carry)
            health.carry(carry)
            // Inverts new -> old into old -> new; with {"b" to "a"}, a pick of "a" becomes "b".
            // Picks whose old tag has no new name become null.
            val back = carry.entries.associate { it.value to it.key }
            // Each pick moves to its tag's new name.
            drivenPick = drivenPick?.let { back[it] }
            standIn = standIn?.let { back[it] }
            autoNow = autoNow?.let { back[it] }
            // A running speed test on a tag with no new name becomes "" rather than null, so it
            // still counts as running but matches no node.
            speedTesting = speedTesting?.let { back[it] ?: "" }
        }
        // Unlike the subscription host, this goes to AppModel.reload.
        override fun reload() = this@AppModel.reload()
        override fun tell(message: String) = this@AppModel.tellConnection(message)
    })

    internal val usage = Usage(File(Places.data, "usage.properties"))
    private val traffic = Traffic(File(Places.data, "traffic.properties"))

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
     * Same condition as the startup check in init: the key screen only shows with no binding and
     * local nodes off.
     */
    var screen by mutableStateOf(
        if (account.binding == null && !preferences.localNodes) Screen.Key else Screen.Dashboard
    )
        internal set

    var key by mutableStateOf(KeyState())
        internal set

    var dashboard by mutableStateOf(DashboardState(emptyList(), emptyList(), "", null))
        internal set

    var nodesPage by mutableStateOf(NodesState())
        internal set

    private val logs = mutableStateListOf<String>()

    var tools: ToolsState by mutableStateOf(
        ToolsState(preferences.mode, preferences.bypass, null, preferences.way, usage.today(), usage.month())
    )
        internal set

    private val ruleBook = RuleBook(scope, preferences, keeper, object : RuleBook.Host {
        override fun restart() = this@AppModel.restart()
        override fun bypassChanged() { tools = tools.copy(bypass = preferences.bypass) }
    })

    private var nodes = emptyList<SourceNode>()
    internal val delays = HashMap<String, Int?>()
    private var tab = ""

    internal var connection = Connection.Idle
    private var autoNow: String? = null
    internal var rates = 0L to 0L

    /** Recent readings of [rates], oldest first. */
    internal val trail = ArrayDeque<Pair<Long, Long>>()

    private var notice: String? = null
    private var hint: String? = null
    internal var service: ServiceLink? = null
    internal var clash: ClashApi? = null
    private var probeApi: CoreApi? = null

    /** Whether the app is on screen. */
    private var inSight = true
    /**
     * Conflated: repeated sweep requests collapse into at most one pending signal.
     */
    private val sweepNow = Channel<Unit>(Channel.CONFLATED)
    internal var wanted = false
    private var held = false
    var onNotice: (String) -> Unit = {}
    var onBrowse: (String) -> Unit = {}
    private var proxied: Int? = null
    private var noAdapter = false

    private val diagnosis = DiagnosisRun(scope, object : DiagnosisRun.Host {
        override val tools get() = this@AppModel.tools
        override fun update(change: (ToolsState) -> ToolsState) { this@AppModel.tools = change(this@AppModel.tools) }
        override suspend fun reach(): ReachCheck = signIns.reach()
        override val proxied get() = this@AppModel.proxied
        override val bound get() = account.binding != null
        override val sourceReady get() = nodes.isNotEmpty()
        override val personal get() = account.binding == null && preferences.localNodes
        override val nodeCount get() = this@AppModel.nodes.size
        // True only for the "Adapter" way while the adapter is available.
        override val throughAdapter get() = preferences.way == "Adapter" && !noAdapter
        override val serviceConnected get() = service != null
        // Falls back to the probe's API, wrapped in a new ClashApi on each read.
        override val api get() = clash ?: probeApi?.let { ClashApi(it) }
        override fun inUse() = this@AppModel.inUse()
        override fun nameOf(tag: String) = this@AppModel.nameOf(tag)
        override fun record(tag: String, delay: Int?) {
            // Health and delays get the same reading so both views agree.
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

    private val backups = Backups(scope, preferences, subscriptions, imports, object : Backups.Host {
        override val tools get() = this@AppModel.tools
        override fun update(change: (ToolsState) -> ToolsState) { this@AppModel.tools = change(this@AppModel.tools) }
        override val managed get() = baseSource()
        override fun accepted(managed: JsonObject, nodes: List<JsonObject>) = acceptedNodes(managed, nodes)
        // A restore can change both rule and network settings, so both are shown again.
        override fun showSettings() { ruleBook.show(); networkSettings.show() }
        override fun updateLists() = this@AppModel.updateLists()
        override fun fetch(id: String) = this@AppModel.feeds.update(id)
        override fun nodesChanged() = this@AppModel.nodesChanged()
        override fun restart() = this@AppModel.restart()
    })

    private val networkSettings = NetworkSettings(preferences) { restart() }

    private val connections = ConnectionsPage(scope, traffic, object : ConnectionsPage.Host {
        override val tools get() = this@AppModel.tools
        override fun update(change: (ToolsState) -> ToolsState) { this@AppModel.tools = change(this@AppModel.tools) }
        override val api get() = clash
        override val lists get() = Why.Lists(preferences.bypass, preferences.direct, preferences.proxied)
        override val mode get() = preferences.mode
        override fun inUse() = this@AppModel.inUse()
        override fun nameOf(tag: String) = this@AppModel.nameOf(tag)
        override fun stalling(tag: String) {
            // A stall counts as a failed reading (null delay) before the fresh test reports.
            health.record(tag, null)
            // The log names the node by its display name rather than its tag.
            log(tr("Connections through {0} are stalling; testing it now", nameOf(tag)))
            nudges.trySend(Unit)
        }
        override fun addSite(site: String, direct: Boolean) = this@AppModel.addSite(site, direct)
        override fun hint(text: String) = this@AppModel.hint(text)
        override fun notice(text: String) = onNotice(text)
    })

    /**
     * Conflated, so several stalls reported before the tester runs collapse into one pending test.
     * It is only read when stalling is called, after construction.
     */
    private val nudges = Channel<Unit>(Channel.CONFLATED)

    init {
        // Restore before anything below can connect and set the system proxy.
        SystemProxy.restore()

        // Put the system proxy back and save the counters on exit.
        Runtime.getRuntime().addShutdownHook(Thread {
            SystemProxy.restore()
            usage.save()
            traffic.save()
        })

        // Network changes only reconnect while the user wants a connection.
        NetworkChanges { if (wanted) connect() }.start()

        loadNodes()
        if (account.binding != null || preferences.localNodes) {
            // Reconnect if the app was connected when it was last closed.
            if (preferences.connected && nodes.isNotEmpty()) { wanted = true; held = true; connect() }
            else startProbe()
            // Launched so construction does not wait on the network.
            if (account.binding != null) scope.launch { syncNow() }
        }

        // Subscription updates: first after 20 s, then checked every 15 minutes.
        scope.launch {
            delay(20_000)
            while (isActive) {
                // The loop keeps running without a binding or local nodes, so turning either on is
                // picked up within 15 minutes.
                if (account.binding != null || preferences.localNodes) {
                    // Which subscriptions are due is decided from this wall-clock time.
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
                delay(TimeUnit.HOURS.toMillis(4))
                // The first sync happens at startup, so this loop waits before its first run.
                if (account.binding != null) syncNow()
            }
        }
    }
}
