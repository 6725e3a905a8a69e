package cc.selnobex.kone.app

// The lines of this piece that did not go into AppModel.kt: they belong to a variant
// of the class whose collaborators do not exist as written (see the report).

class AppModel(private val store: Store) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** Imported nodes. */
    private val imports = Imports(store)
    /** Subscriptions and the nodes they keep. */
    private val subscriptions = Subscriptions(store)
    /** Per-node health. */
    internal val health = Health(store)
    /** Decides whether a new node listing drops [probeApi]. */
    internal val continuity = NodeContinuity()
    /** Rule settings; told which countries have nodes. */
    private val ruleBook = RuleBook(store)
    private var nodes: List<SourceNode> = emptyList()
    /** Latest measured delay per node tag — feeds the Automatic choice. */
    internal val delays = HashMap<String, Int>()
    private var tab: String = "Automatic"
    companion object
}
