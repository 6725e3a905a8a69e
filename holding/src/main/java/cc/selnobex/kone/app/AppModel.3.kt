package cc.selnobex.kone.app

// The lines of this piece that did not go into AppModel.kt: they belong to a variant
// of the class whose collaborators do not exist as written (see the report).

class AppModel {
  companion object
   * With SupervisorJob, one failing launch does not cancel the scope or its other jobs. Main keeps
   * state writes on the UI thread.
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  internal val preferences = Preferences()
   * This throws at construction when no source loads.
  private val personalSource: JsonObject = requireNotNull(Source.load())
  internal val account = Account(Access(Places.config))
   * No probe is created when the native API reports probes. Without a probe there is no local core
   * either.
  internal val probe: Probe? = if (NativeApi().probes) null else Probe.create(scope)
  private val local: LocalCore? = probe?.let { Local(Places.config) { preferences.local } }
  /** Tags the running config defines; a pick is applied live only when it is among them. */
  internal val continuity = NodeContinuity()
  internal val usage = Usage(Places.order)
  private val traffic = Traffic(Places.traffic)
  private val screenState = mutableStateOf<Screen>(Screen.Loading)
  private val keyState = mutableStateOf(KeyState())
  private val dashboardState = mutableStateOf(DashboardState())
  private val nodesPageState = mutableStateOf(NodesState())
  val logs: SnapshotStateList<String> = mutableStateListOf()
  private val toolsState = mutableStateOf(ToolsState())
  private val ruleBook = RuleBook(personalSource, account, ::notice)
  /** The applied rules, built once on first use. */
  private val rulesLazy = lazy { ruleBook.rules(account.binding, preferences) }
  internal val rules: String get() = rulesLazy.value
  private var tab = "nodes"
  var screen: Screen
    get() = screenState.value
    private set(value) {
      screenState.value = value
  var key: KeyState
    get() = keyState.value
    private set(value) {
      keyState.value = value
  var dashboard: DashboardState
    get() = dashboardState.value
    private set(value) {
      dashboardState.value = value
  var nodesPage: NodesState
    get() = nodesPageState.value
    private set(value) {
      nodesPageState.value = value
  var tools: ToolsState
    get() = toolsState.value
    internal set(value) {
      toolsState.value = value
  /** Whether the user wants to be connected. */
  /** Connect attempts since the user last turned the connection on. */
  /** Set while the system proxy is ours; cleared when it is restored. */
  internal var pausedUntil: Long? = null
  private val signIns = SignInNetworks(preferences)
}
