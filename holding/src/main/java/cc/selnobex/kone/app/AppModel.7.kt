package cc.selnobex.kone.app

// The lines of this piece that did not go into AppModel.kt: they belong to a variant
// of the class whose collaborators do not exist as written (see the report).

    internal val probe: Probe?,
    private val traffic = Traffic()
    internal val keeper = ListKeeper(this)
    private val ruleBook = RuleBook(this)
    private var nodes: List<SourceNode> = emptyList()
    private var inSight = false
     * Conflated, so any number of requests made before the sweeper next waits collapse into a
     * single sweep, and trySend never suspends.
    private val diagnosis = DiagnosisRun(this)
    private val signIns = SignInNetworks(this)
    private val siteTools = SiteTools(this)
    private val backups = Backups(this)
    private val networkSettings = NetworkSettings(this)
    private val connections = ConnectionsPage(this)
}
