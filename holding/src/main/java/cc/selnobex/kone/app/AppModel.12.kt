package cc.selnobex.kone.app

// The lines of this piece that did not go into AppModel.kt: they belong to a variant
// of the class whose collaborators do not exist as written (see the report).

class AppModel(private val store: Store) {
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    /** Imported nodes. */
    private val imports = Imports(store)
    /** Tags of the nodes that came from imports — source of the Imported group. */
    /** Imported tags in order. */
    /** Subscriptions and the nodes they keep. */
    private val subscriptions = Subscriptions(store)
    /** Which subscription contributed each subscribed node tag — its group. */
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
    /** Which node Automatic last chose. */
    /** Message set by [say]. */
    /** Transient message set by [hint]. */
    /** Cleared when [NodeContinuity.listed] reports a new listing. */
    companion object
}
