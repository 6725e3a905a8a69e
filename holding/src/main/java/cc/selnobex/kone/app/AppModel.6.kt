package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.CoreApi
import cc.selnobex.kone.core.Ends
import cc.selnobex.kone.core.ServiceLink
import cc.selnobex.kone.core.SourceNode
import cc.selnobex.kone.core.Speed
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.node.NodeDraft
import cc.selnobex.kone.ui.Connection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.serialization.json.JsonObject
import java.awt.image.BufferedImage

// This file shows one part of the AppModel class. The part covers how the
// model ends a connection, handles user actions on nodes and subscriptions,
// runs speed tests and connectivity checks, and reacts to node changes.
// Members used here but declared elsewhere in the class:
//   private fun tell(message: String, error: Boolean)
//   private fun nameOf(tag: String): String
//   private fun startProbe()
//   private fun source(): JsonObject?
//   private fun loadNodes()
//   fun refresh()
//   private fun acceptedNodesKeep(model: AppModel, managed: JsonObject, part: List<JsonObject>): List<JsonObject>
class AppModel {

  internal val scope: CoroutineScope = MainScope()
  internal val preferences = Preferences()
  private val ownNodes = OwnNodes()
  private val speeds = HashMap<String, Speed>()
  private var speedTesting: String? = null
  internal val continuity = NodeContinuity()
  private var nodes: List<SourceNode> = emptyList()
  internal var connection: Connection = Connection.Idle
  private var exit: String? = null
  private var autoNow: String? = null
  internal var rates: Pair<Long, Long> = 0L to 0L
  internal val trail = ArrayDeque<Pair<Long, Long>>()
  internal var seconds = 0L
  private var notice: String? = null
  internal var wanted = false
  private var attempts = 0
  private var held = false
  private var told = false
  private var onNotice: (String) -> Unit = {}
  private val signIns = SignInNetworks()

  internal var service: ServiceLink? = null
  internal var clash: ClashApi? = null
  private var probeApi: CoreApi? = null
  private var staleCore = false
  private var following: Job? = null
  private val feeds = SubscriptionUpdates()

  internal val usage = Usage()
  private val traffic = Traffic()

  private var swept = 0L
  private var testing = false

  private var drivenPick: String? = null
  private var standIn: String? = null

  /**
   * Tears down one session. A retry is scheduled only while the user still wants the connection
   * and Reconnection.after returns a delay; otherwise the model returns to Idle.
   */
  private fun ended(end: String) {
    // Stop following the ended session before its handles are cleared below.
    following?.cancel()
    // Persist the closing totals, then reset for the next session.
    scope.launch(Dispatchers.IO) { usage.save(); traffic.save() }
    service = null
    clash = null
    continuity.stopped()
    staleCore = false
    exit = null
    autoNow = null
    drivenPick = null
    standIn = null
    trail.clear()
    rates = 0L to 0L
    seconds = 0L
    val retry = if (wanted) Reconnection.after(end, held, attempts) else null
    if (retry != null) {
      // The sign-in network check runs only on the first retry of an outage, not on every attempt.
      if (attempts == 0) signIns.look()
      attempts++
      // Say it once per outage.
      if (attempts == 1 && end != "restart") {
        onNotice(tr("Connection interrupted; reconnecting"))
        // The "reconnecting" notice is skipped after a restart, so told stays false in that case.
        told = true
      }
      connection = Connection.Connecting
      notice = null
      refresh()
      // Connecting has already been published, so the UI holds that state until reconnect settles.
      scope.launch { reconnect(retry, this@AppModel) }
      return
    }
    // Off the wire: drop back to Idle and note why when it wasn't asked.
    if (wanted && end != "stopped") onNotice(Ends.message(end)?.let { tr(it) } ?: tr("Disconnected"))
    // The saved connected flag is cleared only when this session was wanted.
    if (wanted) preferences.setConnected(false)
    wanted = false
    attempts = 0
    connection = Connection.Idle
    notice = Ends.message(end)?.let { tr(it) }
    refresh()
    // Once idle, the probe kernel is started so testAll still has something to measure through.
    startProbe()
  }

  fun importText(text: String) = ownNodes.importText(text)
  fun importQr(where: String, pictures: suspend () -> List<BufferedImage>) = ownNodes.importQr(where, pictures)
  fun removeImported(tag: String) = ownNodes.remove(tag)

  fun addSubscription(text: String) = feeds.add(text)

  fun updateSubscription(id: String) {
    feeds.update(id)
  }

  private fun acceptedNodes(managed: JsonObject, nodes: List<JsonObject>): List<JsonObject> =
    acceptedNodesKeep(this, managed, nodes)

  fun editSubscription(id: String, name: String, url: String, hours: Int, leaveOut: String = ""): Boolean =
    feeds.edit(id, name, url, hours, leaveOut)

  fun removeSubscription(id: String) = feeds.remove(id)

  fun copyLink(tag: String, copy: (String) -> Unit) = ownNodes.copyLink(tag, copy)

  fun testSpeed(tag: String) {
    val core = Places.core ?: run { tell(tr("Speed tests need KOne installed"), error = true); return }
    val source = source() ?: return
    // Only one speed test runs at a time, and "auto" is never tested.
    if (speedTesting != null || tag == "auto") return
    speedTesting = tag
    refresh()
    scope.launch {
      val result = withContext(Dispatchers.IO) { runSpeedTest(core, source, tag) }
      // If speedTesting was cleared while the test ran, the result is dropped without a message.
      val tested = speedTesting ?: ""
      speedTesting = null
      if (tested.isNotEmpty()) {
        // A non-null direction implies result is non-null.
        if (result?.down != null || result?.up != null) speeds[tested] = result!!
        else tell(tr("{0} did not carry the test", nameOf(tested)), error = true)
      }
      refresh()
    }
  }

  fun showQr(tag: String?) = ownNodes.showQr(tag)

  fun addNode() = ownNodes.add()

  fun editNode(tag: String) = ownNodes.edit(tag)

  fun cancelNode() = ownNodes.cancel()

  fun saveNode(draft: NodeDraft) = ownNodes.save(draft)

  fun exportLinks(): String = ownNodes.exportLinks()

  // ── Quality checks ──────────────────────────────────────────────────────

  /** Checks every node through the running kernel, or through the probe kernel when none runs. */
  fun testAll() {
    val running = clash
    val probing = probeApi
    // Keep the instances so the sweep can tell later whether its kernel was replaced.
    val api = running ?: probing?.let { ClashApi(it) } ?: return
    if (testing) return
    testing = true
    refresh()
    scope.launch {
      // Reports true only while the kernel that started the sweep is still the one in place.
      measure(api) { if (running != null) clash === running else probeApi === probing }
      testing = false
      refresh()
    }
  }

  /** Time every node, at most eight at a time. */
  private suspend fun measure(api: ClashApi, current: () -> Boolean) {
    swept = System.currentTimeMillis()
    val gate = Semaphore(8)
    coroutineScope {
      // continuity.measuring runs for every node before any measurement starts.
      nodes.map { node ->
        val tested = continuity.measuring(node.tag)
        async { measureNode(gate, tested, current, this@AppModel, api) }
      }.awaitAll()
    }
  }

  private fun nodesChanged() {
    loadNodes()
    // A running kernel serves tests itself, so the probe restarts only when idle.
    if (connection == Connection.Idle) startProbe()
  }

}
