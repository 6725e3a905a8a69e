package cc.selnobex.kone.app

// The lines of this piece that did not go into AppModel.kt: they belong to a variant
// of the class whose collaborators do not exist as written (see the report).

class AppModel {
    internal val scope = CoroutineScope(Dispatchers.Main)
    internal val account = Account()
    private var nodes: List<SourceNode> = emptyList()
    private val ownNodes = OwnNodes()
    private var testing = false
    private val signIns = SignInNetworks()
    private val subscriptions = Subscriptions
    private val feeds = SubscriptionUpdates(subscriptions)
    private var subscribed: Map<String, Subscription> = emptyMap()  // member id → feed
    val logs: SnapshotStateList<String> = mutableStateListOf()
    internal val delays = HashMap<String, Int>()
    private var tab = "main"
    internal var connection: Connection = Connection.Disconnected; private var exit: String? = null
    internal var rates = 0L to 0L; internal val trail = ArrayDeque<Pair<Long, Long>>()
    internal var seconds = 0L; private var notice: String? = null; private var hint: String? = null
    internal var pausedUntil: Long? = null
}
