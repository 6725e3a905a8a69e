package cc.selnobex.kone.app

// The lines of this piece that did not go into AppModel.kt: they belong to a variant
// of the class whose collaborators do not exist as written (see the report).

    val preferences: Preferences,
    /** The core running on this device, when there is one. */
    private val local: LocalCore? = null,
     * State fields are only written on Main; blocking work below is wrapped in
     * withContext(Dispatchers.IO). SupervisorJob keeps one failed launch from cancelling the
     * others.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /** Node tags the running core's configuration knows. */
    private var runningTags = emptySet<String>()
    private val continuity = NodeContinuity()
    private val keeper = ListKeeper(
        connected = { connection == Connection.Connected },
        configured = ::source,
        reconcile = { refresh() },
        onNotice = { onNotice(it) },
    private var connection: Connection = Connection.Connecting
    /** Whether the user wants us running. */
    private var wanted = false
    /** How many times we have tried to bring the core back. */
    /** True while a reload is bringing the core down on purpose. */
    /** The local proxy port while the core is serving it. */
}
