package cc.selnobex.kone.app

// The lines of this piece that did not go into AppModel.kt: they belong to a variant
// of the class whose collaborators do not exist as written (see the report).

class AppModel {
     * SupervisorJob keeps one failing coroutine from cancelling the rest of the scope.
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    internal val preferences = Preferences()
    private val steer = Steer()
    private var nodes = listOf<SourceNode>()
    internal var connection: Connection = Connection.Idle
    internal var seconds = 0L
     * Conflated, so repeated trySend calls before a receive collapse into one pending signal and
     * never suspend.
    private val signIns = SignInNetworks({ clash }, { log(it) }, scope)
    private val connections = ConnectionsPage({ clash }, { log(it) }, scope)
}
