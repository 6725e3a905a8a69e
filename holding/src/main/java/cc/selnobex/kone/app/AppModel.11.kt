package cc.selnobex.kone.app

// The lines of this piece that did not go into AppModel.kt: they belong to a variant
// of the class whose collaborators do not exist as written (see the report).

 * Application coordinator.
class AppModel {
    internal val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    internal val preferences = Preferences()
    internal val account = Account(preferences)
    internal val probe: Probe? =
        Probes.local?.let { local ->
            Probe({ (account.binding as? cc.selnobex.kone.core.Access.Secured)?.value }, { probeApi }) {
                    // Only a Revoked sync or a runtime exception makes this check fail.
                    account.sync() != Sync.Revoked
                } catch (e: RuntimeException) {
                    false
            }.also { it.start(local) }
    private var nodes: List<SourceNode> = emptyList()
    internal var connection: Connection = Connection.Idle
    private val local: LocalCore?
    companion object
}
