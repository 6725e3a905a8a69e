package cc.selnobex.kone.app

// The lines of this piece that did not go into AppModel.kt: they belong to a variant
// of the class whose collaborators do not exist as written (see the report).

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
  internal val continuity = NodeContinuity()
  private var nodes: List<SourceNode> = emptyList()
  internal var connection: Connection = Connection.Idle
  internal var rates: Pair<Long, Long> = 0L to 0L
  internal var seconds = 0L
  private var onNotice: (String) -> Unit = {}
  private val signIns = SignInNetworks()
  private val feeds = SubscriptionUpdates()
  internal val usage = Usage()
  private val traffic = Traffic()
  private var testing = false
}
