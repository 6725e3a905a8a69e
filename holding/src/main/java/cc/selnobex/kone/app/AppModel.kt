/*
 * Declares the fields of AppModel with their types only, in one class body. They cover the
 * coroutine scope and preferences, the account and its node sources, and the delay, health and
 * steering helpers. They also include the Compose state holders for each screen, the connection
 * bookkeeping such as rates, trail, service and clash, and two signal channels.
 */
package cc.selnobex.kone.app

// The lines of the field skeleton that did not go into AppModel.kt: declarations without
// initial values, and the variants typed by classes that do not exist (RulesScope, ScreenState, KeyEditState).

class AppModel {
    val scope: CoroutineScope
    val preferences: Preferences
    private val personalSource: JsonObject
    val account: Account
    // Created on first use.
    val rules: RulesScope by lazy { RulesScope(this) }
    /**
     * Nullable, so every user of the probe has to handle there being none.
     */
    val probe: Probe?
    private val local: LocalCore?
    private val imports: Imports
     * Reading this or any other lateinit field before its first assignment throws
     * UninitializedPropertyAccessException.
    private lateinit var importedTags: Set<String>
    private lateinit var importedOrder: List<String>
    private val ownNodes: OwnNodes
    /**
     * Keyed by node tag, like the other per-node tables here.
     */
    private val speeds: HashMap<String, Speed>
    private val subscriptions: Subscriptions
    private val feeds: SubscriptionUpdates
    private lateinit var subscribed: Map<String, Subscription>
    private lateinit var runningTags: Set<String>
    val health = Health()
    private val steer: Steer
    val continuity = NodeContinuity()
    val usage: Usage
    private val traffic: Traffic
    val keeper: ListKeeper
     * Compose tracks reads of these state holders, and assigning a new value makes those readers
     * recompose. Only assignment of the property itself is tracked by the holder.
    var screen: ScreenState by mutableStateOf(ScreenState())
    var key: KeyEditState by mutableStateOf(KeyEditState())
    var dashboard: DashboardState by mutableStateOf(DashboardState())
    var nodesPage: NodesState by mutableStateOf(NodesState())
     * This is a snapshot list, so Compose observes entries being added or removed without the list
     * being replaced.
    private val logs: SnapshotStateList<String>
    var tools: ToolsState by mutableStateOf(ToolsState())
    private val ruleBook: RuleBook
    private lateinit var nodes: List<SourceNode>
    val delays: HashMap<String, Int>
    private lateinit var tab: String
    lateinit var connection: Connection
    lateinit var rates: Pair<Long, Long>
     * ArrayDeque sets no size limit of its own, so the trail keeps every entry added until entries
     * are removed.
    val trail: ArrayDeque<Pair<Long, Long>>
    /**
     * Both start as null, so readers have to allow for there being no service link or Clash client
     * yet.
     */
    var service: ServiceLink? = null
    var clash: ClashApi? = null
    /**
     * Starts false, so the model counts as not on screen until told otherwise.
     */
    private var inSight = false
     * A Unit channel carries no data, so each send is only a wake-up signal.
    private val sweepNow: Channel<Unit>
    /**
     * Starts false, so nothing asks for a connection until something sets it.
     */
    var wanted = false
    /**
     * Both callbacks take one string and are lateinit, so they must be assigned before the first
     * notice or page is passed on.
     */
    private lateinit var onNotice: (String) -> Unit
    private lateinit var onBrowse: (String) -> Unit
    private val diagnosis: DiagnosisRun
    private val signIns: SignInNetworks
    private val siteTools: SiteTools
    private val backups: Backups
    private val networkSettings: NetworkSettings
    private val connections: ConnectionsPage
     * This is also a signal-only channel, since its elements carry no data.
    private val nudges: Channel<Unit>
}
