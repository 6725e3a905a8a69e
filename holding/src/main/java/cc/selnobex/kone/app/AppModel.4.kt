package cc.selnobex.kone.app

// The lines of this piece that did not go into AppModel.kt: they belong to a variant
// of the class whose collaborators do not exist as written (see the report).

 * onNotice receives user-facing messages such as "Reconnected"; the launched work runs on the Main
 * dispatcher, so these calls come from it.
class AppModel(val onNotice: (String) -> Unit) {
     * SupervisorJob keeps one failed launch from cancelling the scope, and Main confines the
     * connection state to one thread while blocking calls hop to IO.
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    val preferences = Preferences(appContext)
    /** The service link while connected through it, and the control API once the core runs. */
    private var service: ServiceLink? = null
    private var clash: ClashApi? = null
    /** Tags of the nodes the current connection was started with. */
    private val continuity = NodeContinuity(preferences)
    private var nodes: List<SourceNode> = emptyList()
    // --- connection ---
    private var connection = Connection.Off
    /** Whether the user wants the connection up, as opposed to its reported state. */
    private var wanted = false
    /** Set when no adapter is available, so connecting goes straight to the proxy path. */
}
