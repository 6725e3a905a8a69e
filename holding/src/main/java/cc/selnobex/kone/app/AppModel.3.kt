package cc.selnobex.kone.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import cc.selnobex.kone.console.ClaimLink
import cc.selnobex.kone.console.ConsoleException
import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.CoreApi
import cc.selnobex.kone.core.LocalCore
import cc.selnobex.kone.core.Probe
import cc.selnobex.kone.core.ServiceLink
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.ui.Connection
import cc.selnobex.kone.ui.DashboardState
import cc.selnobex.kone.ui.KeyState
import cc.selnobex.kone.ui.NodesState
import cc.selnobex.kone.ui.RulesState
import cc.selnobex.kone.ui.ToolsState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

class AppModel {
  companion object

  /**
   * With SupervisorJob, one failing launch does not cancel the scope or its other jobs. Main keeps
   * state writes on the UI thread.
   */
  internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
  internal val preferences = Preferences()
  /**
   * This throws at construction when no source loads.
   */
  private val personalSource: JsonObject = requireNotNull(Source.load())
  internal val account = Account(Access(Places.config))

  /**
   * No probe is created when the native API reports probes. Without a probe there is no local core
   * either.
   */
  internal val probe: Probe? = if (NativeApi().probes) null else Probe.create(scope)
  private val local: LocalCore? = probe?.let { Local(Places.config) { preferences.local } }

  /** Tags the running config defines; a pick is applied live only when it is among them. */
  private var runningTags: Set<String> = emptySet()
  private var drivenPick: String? = null
  private var standIn: String? = null
  internal val continuity = NodeContinuity()
  private var syncingManaged = false
  private var managedSyncStatus: Pair<String, Boolean>? = null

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

  /** The selected node: the managed binding's when there is one, otherwise the local choice. */
  internal val selectedNode get() = account.binding?.selected ?: preferences.localSelected

  var screen: Screen
    get() = screenState.value
    private set(value) {
      screenState.value = value
    }
  var key: KeyState
    get() = keyState.value
    private set(value) {
      keyState.value = value
    }
  var dashboard: DashboardState
    get() = dashboardState.value
    private set(value) {
      dashboardState.value = value
    }
  var nodesPage: NodesState
    get() = nodesPageState.value
    private set(value) {
      nodesPageState.value = value
    }
  var tools: ToolsState
    get() = toolsState.value
    internal set(value) {
      toolsState.value = value
    }
  val rulesPage: RulesState get() = ruleBook.page

  internal var connection = Connection.Idle
  internal var service: ServiceLink? = null
  internal var clash: ClashApi? = null
  private var probeApi: CoreApi? = null

  /** Whether the user wants to be connected. */
  internal var wanted = false

  /** Connect attempts since the user last turned the connection on. */
  private var attempts = 0
  private var held = false
  private var told = false

  var onNotice: (String) -> Unit = {}
  var onBrowse: (String) -> Unit = {}

  /** Set while the system proxy is ours; cleared when it is restored. */
  private var proxied: Int? = null
  internal var pausedUntil: Long? = null
  private var resuming: Job? = null
  private val signIns = SignInNetworks(preferences)

  private fun baseSource(): JsonObject = account.binding?.source ?: personalSource

  private fun selectNode(tag: String) {
    if (account.binding != null) {
      account.select(tag)
    } else {
      preferences.localSelected = tag
    }
  }

  fun typeKey(text: String) {
    key = key.copy(key = text, error = null)
  }

  fun offerKey(text: String) {
    if (key.busy || syncingManaged) return
    screen = Screen.Key
    key = KeyState(text.trim())
  }

  fun openActivation() {
    if (key.busy || syncingManaged) return
    key = KeyState()
    screen = Screen.Key
  }

  fun useOwnNodes() {
    if (key.busy) return
    preferences.localNodes = true
    screen = Screen.Dashboard
    loadNodes()
    // The probe starts only when no connection is active.
    if (connection == Connection.Idle) {
      startProbe()
    }
  }

  fun claim() {
    if (key.busy || syncingManaged) return
    val link = ClaimLink.read(key.key, Places.console)
    if (link == null) {
      key = key.copy(error = tr("Invalid access key"))
      return
    }
    key = key.copy(busy = true, error = null)
    scope.launch {
      val result = withContext(Dispatchers.IO) { runCatching { account.claim(link) } }
      result.onSuccess { sync ->
        wanted = false
        preferences.connected = false
        // Disconnect runs on the IO dispatcher so the main thread is not blocked.
        service?.let { running -> scope.launch(Dispatchers.IO) { running.disconnect() } }
        probe?.stop()
        probeApi = null
        local?.stop()
        SystemProxy.restore()
        // Clearing this keeps later power-off logic from treating the proxy as ours.
        proxied = null
        key = KeyState()
        managedSyncStatus = null
        screen = Screen.Dashboard
        afterSync(sync)
        if (sync != Sync.Updated && sync != Sync.Revoked) {
          loadNodes()
        }
      }
      result.onFailure { failure ->
        key = key.copy(
          busy = false,
          error = (failure as? ConsoleException)?.shown ?: tr("Activation failed"),
        )
      }
    }
  }

  fun pickTab(name: String) {
    tab = name
    refresh()
  }

  fun pickNode(tag: String) {
    selectNode(tag)
    drivenPick = null
    standIn = null
    val running = clash
    val region = regionOf(tag)
    // A region is applied through its current pick. If there is no running core or no pick, only
    // the stored selection changes.
    if (region != null) {
      val pick = regionPick(region)?.tag
      if (running != null && pick != null) {
        if (!carried(pick)) {
          restart()
        } else {
          scope.launch(Dispatchers.IO) { running.select(pick) }
        }
      }
      refresh()
      return
    }
    if (running != null) {
      // "auto" can only be applied live when the running config holds more than one tag.
      val needsRestart = if (tag == "auto") runningTags.size < 2 else !carried(tag)
      if (needsRestart) {
        restart()
        refresh()
        return
      }
      scope.launch(Dispatchers.IO) { running.select(tag) }
    }
    refresh()
  }

  /** Whether [tag]'s core tag is defined by the running config. */
  private fun carried(tag: String): Boolean =
    continuity.running.core(tag)?.let { it in runningTags } ?: false

  fun power() {
    when (connection) {
      Connection.Idle -> {
        signIns.connecting()
        // A manual power-on cancels any pending resume and ends the pause.
        resuming?.cancel()
        pausedUntil = null
        wanted = true
        preferences.connected = true
        attempts = 0
        held = false
        told = false
        connect()
      }
      Connection.Online, Connection.Connecting -> {
        wanted = false
        preferences.connected = false
        service?.let { running -> scope.launch(Dispatchers.IO) { running.disconnect() } }
        // With no service to disconnect and no proxy set, the session is ended here directly, but
        // only after at least one attempt.
        if (service == null && proxied == null && attempts > 0) {
          ended("stopped")
        }
      }
    }
  }

  fun pause(minutes: Int = 15) {
    if (connection == Connection.Idle) return
    power()
    // The Long literal keeps the multiplication from overflowing Int. For example, 15 minutes
    // gives 900000 ms.
    val until = System.currentTimeMillis() + minutes * 60000L
    pausedUntil = until
    refresh()
    resuming?.cancel()
    resuming = scope.launch {
      delay(minutes * 60000L)
      // The timer resumes only if pausedUntil still holds this pause's deadline. A manual power-on
      // clears it, and a newer pause replaces it, so a stale timer does nothing.
      if (pausedUntil == until) {
        power()
      }
    }
  }

  /**
   * Disconnect is called directly rather than launched, so it runs before the stops and saves
   * below.
   */
  fun close() {
    wanted = false
    preferences.connected = false
    service?.disconnect()
    probe?.stop()
    local?.stop()
    SystemProxy.restore()
    usage.save()
    traffic.save()
  }
}
