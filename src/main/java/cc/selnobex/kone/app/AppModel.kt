package cc.selnobex.kone.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.CoreApi
import cc.selnobex.kone.core.LocalCore
import cc.selnobex.kone.core.Probe
import cc.selnobex.kone.core.ServiceLink
import cc.selnobex.kone.core.SourceNode
import cc.selnobex.kone.core.Speed
import cc.selnobex.kone.ui.Connection
import java.util.HashMap
import kotlin.Pair
import kotlin.Unit
import kotlin.collections.ArrayDeque
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.serialization.json.JsonObject

class AppModel {
    val scope: CoroutineScope

    val preferences: Preferences

    private val personalSource: JsonObject
    val account: Account

    // Created on first use.
    val rules: RulesScope by lazy { RulesScope(this) }

    val probe: Probe?

    private val local: LocalCore?

    private val imports: Imports
    /**
     * Reading this or any other lateinit field before its first assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var importedTags: Set<String>
    private lateinit var importedOrder: List<String>
    private val ownNodes: OwnNodes

    // Recent delay test results, by node tag.
    private val speeds: HashMap<String, Speed>

    // While a single node is being re-tested, its tag; null otherwise.
    private var speedTesting: String? = null
    private val subscriptions: Subscriptions

    private val feeds: SubscriptionUpdates

    private lateinit var subscribed: Map<String, Subscription>

    // Tags the running core currently serves.
    private lateinit var runningTags: Set<String>

    // A batch delay test is in flight.
    private var testing: Boolean = false
    val health = Health()

    private val steer: Steer

    private var drivenPick: String? = null

    private var standIn: String? = null

    val continuity = NodeContinuity()

    private var nodesNotice: Pair<String, Boolean>? = null

    private var syncingManaged = false
    private var managedSyncStatus: Pair<String, Boolean>? = null

    val usage: Usage
    private val traffic: Traffic
    val keeper: ListKeeper

    /**
     * Compose tracks reads of these state holders, and assigning a new value makes those readers
     * recompose. Only assignment of the property itself is tracked by the holder.
     */
    var screen: ScreenState by mutableStateOf(ScreenState())
    var key: KeyEditState by mutableStateOf(KeyEditState())
    var dashboard: DashboardState by mutableStateOf(DashboardState())
    var nodesPage: NodesState by mutableStateOf(NodesState())
    /**
     * This is a snapshot list, so Compose observes entries being added or removed without the list
     * being replaced.
     */
    private val logs: SnapshotStateList<String>
    var tools: ToolsState by mutableStateOf(ToolsState())
    private val ruleBook: RuleBook
    private lateinit var nodes: List<SourceNode>

    // Each node's last measured delay (ms), by tag.
    val delays: HashMap<String, Int>

    private lateinit var tab: String
    lateinit var connection: Connection
    private var exit: String? = null

    private var autoNow: String? = null

    // Current upload and download rates, and the trail of recent ones.
    lateinit var rates: Pair<Long, Long>
    /**
     * ArrayDeque sets no size limit of its own, so the trail keeps every entry added until entries
     * are removed.
     */
    val trail: ArrayDeque<Pair<Long, Long>>
    var seconds = 0L
    private var notice: String? = null
    private var hint: String? = null

    // The core's service link and its Clash API client.
    var service: ServiceLink? = null
    var clash: ClashApi? = null

    private var probeApi: CoreApi? = null

    private var following: Job? = null

    private var inSight = false
    private var swept = 0L
    /**
     * A Unit channel carries no data, so each send is only a wake-up signal.
     */
    private val sweepNow: Channel<Unit>

    private var resting: Job? = null

    // Whether the user wants to be connected.
    var wanted = false

    // Consecutive failed connect attempts.
    private var attempts = 0

    private var held = false
    private var told = false
    private lateinit var onNotice: (String) -> Unit
    private lateinit var onBrowse: (String) -> Unit

    // A core restart is in flight.
    private var restarting = false

    private var staleCore = false

    // The last seen proxy mode, to spot when it changes.
    private var proxied: Int? = null

    // A missing Adapter consent was seen, so the denial is logged once.
    private var noAdapter = false

    // Until this time the connection is paused; null when not paused.
    var pausedUntil: Long? = null

    // The job that ends the pause.
    private var resuming: Job? = null

    private val diagnosis: DiagnosisRun
    private val signIns: SignInNetworks
    private val siteTools: SiteTools
    private val backups: Backups
    private val networkSettings: NetworkSettings
    private val connections: ConnectionsPage

    /**
     * This is also a signal-only channel, since its elements carry no data.
     */
    private val nudges: Channel<Unit>

    companion object {
        // 20000 ms is 20 seconds.
        private const val SLEPT_MILLIS = 20000L
        private const val AUTO_NAME = "Automatic"
        private const val REGION_AUTO = "auto@"
        private const val IMPORTED_NAME = "Imported"
        // These two constants are public, unlike the others, so code outside this class can use
        // these names.
        const val WAY_ADAPTER = "Adapter"
        const val WAY_PROXY = "Proxy"
    }
}
