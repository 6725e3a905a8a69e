package cc.selnobex.kone.app

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import cc.selnobex.kone.core.SourceNode
import cc.selnobex.kone.core.Speed
import cc.selnobex.kone.ui.Connection
import cc.selnobex.kone.ui.DashboardState
import cc.selnobex.kone.ui.Node
import cc.selnobex.kone.ui.NodeSection
import cc.selnobex.kone.ui.NodesState
import cc.selnobex.kone.ui.SourceKind
import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.util.HexFormat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class AppModel {
    internal val scope = CoroutineScope(Dispatchers.Main)

    internal val account = Account()
    private var nodes: List<SourceNode> = emptyList()
    private var importedTags: Set<String> = emptySet()
    private var managedSyncStatus: Pair<String, Boolean>? = null
    private var syncingManaged = false

    private val ownNodes = OwnNodes()
    private val speeds = HashMap<String, Speed>()
    private var speedTesting: String? = null
    private var testing = false
    internal val health = Health()
    private var standIn: String? = null
    private val signIns = SignInNetworks()

    private val subscriptions = Subscriptions
    private val feeds = SubscriptionUpdates(subscriptions)
    private var subscribed: Map<String, Subscription> = emptyMap()  // member id → feed
    private var nodesNotice: Pair<String, Boolean>? = null

    val logs: SnapshotStateList<String> = mutableStateListOf()
    internal val delays = HashMap<String, Int>()

    private var tab = "main"
    internal var connection: Connection = Connection.Disconnected; private var exit: String? = null
    internal var rates = 0L to 0L; internal val trail = ArrayDeque<Pair<Long, Long>>()
    internal var seconds = 0L; private var notice: String? = null; private var hint: String? = null
    private var proxied: Int? = null
    internal var pausedUntil: Long? = null

    internal fun appendLogs(lines: List<String>) {
        if (lines.isEmpty()) return
        // Keep at most the last 500 lines overall
        val kept = lines.takeLast(500)
        // Trims only enough old lines to keep the total at 500. With 480 lines shown and 50 new
        // ones, the 30 oldest go. With 600 new ones, only their last 500 are kept and every old
        // line is removed.
        val remove = (logs.size + kept.size - 500).coerceAtLeast(0)
        if (remove > 0) logs.removeRange(0, remove)
        logs.addAll(kept)
    }

    internal fun log(line: String) {
        // Runs on the main dispatcher, so the list is changed on the main thread even when the
        // caller is on another thread.
        scope.launch {
            logs.add(line)
            // Drop from the top once we're over 500
            if (logs.size > 500) logs.removeRange(0, logs.size - 500)
        }
    }

    private fun shown(node: SourceNode): Node = Node(
        node.tag, node.name, node.country, categoryOf(node), delays[node.tag],
        node.tag in delays, node.tag in importedTags, node.type,
        health.loss(node.tag), speeds[node.tag], health.samples(node.tag),
    )

    internal fun refreshTelemetry() {
        setDashboard(
            dashboard.copy(
                downMb = rates.first / 1024.0, upMb = rates.second / 1024.0, elapsed = seconds,
                daysLeft = Expiry.hint(account.binding?.expiresAt),
                statusTrail = trail.toList(),
            )
        )
    }

    internal fun refresh() {
        // Keep the selection while it still names auto, a region or a listed node; else take the first node
        val selected = selectedNode?.takeIf { it == "auto" && auto || regionOf(it) != null || nodes.any { node -> node.tag == it } }
            ?: nodes.firstOrNull()?.tag
        val listed = nodes.map(::shown)
        val regional = regions()
        // groupBy keeps categories in order of first appearance, and a region entry goes just
        // before the members of its category.
        val regionalNodes = listed.groupBy(Node::category).flatMap { (category, members) ->
            if (category in regional) listOf(regionNode(category)) + members else members
        }
        setDashboard(
            DashboardState(
                categories = categories(),
                nodes = buildList {
                    if (auto) add(autoNode())
                    addAll(regionalNodes)
                },
                activeSection = tab, nodeTag = selected, connection = connection, exitLocation = exit,
                downMb = rates.first / 1024.0, upMb = rates.second / 1024.0, elapsed = seconds,
                errorMessage = notice, statusMessage = hint, stopping = true,
                daysLeft = Expiry.hint(account.binding?.expiresAt),
                proxyPaused = proxied != null,
                standInName = standIn?.let(::nameOf), statusTrail = trail.toList(),
                signIn = signIns.state,
                pauseUntil = pausedUntil?.let {
                    // Seconds and nanos are zeroed, so LocalTime.toString gives hours and minutes
                    // only, such as "14:05".
                    Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalTime()
                        .withSecond(0).withNano(0).toString()
                },
            )
        )
        setNodesPage(
            NodesState(
                sections = buildList {
                    // A node counts as managed only when it is neither imported nor a member of
                    // any feed.
                    val managedNodes = listed.filterNot { it.id in importedTags || subscribed.containsKey(it.id) }
                    add(
                        NodeSection(
                            key = "managed", kind = SourceKind.Managed, name = "Managed",
                            nodes = managedNodes,
                            onError = managedSyncStatus?.takeIf { it.second }?.first,
                            updating = syncingManaged,
                            bound = account.binding != null,
                            syncMessage = managedSyncStatus?.takeIf { !it.second }?.first,
                        )
                    )

                    // The imported section is left out when there are no imported tags, but a
                    // subscription section is added even when it has no nodes.
                    if (importedTags.isNotEmpty())
                        add(NodeSection(
                            key = "imported", kind = SourceKind.Imported,
                            name = "Imported", nodes = listed.filter { it.id in importedTags },
                        ))

                    subscriptions.all.forEach { subscription ->
                        add(NodeSection(
                            key = subscription.id, kind = SourceKind.Subscription,
                            name = subscription.name, nodes = listed.filter {
                                // Matches on the feed id, so a node with no feed joins no
                                // subscription section.
                                subscribed[it.id]?.id == subscription.id
                            },
                            usageInfo = subscription.info, updatedAt = subscription.updated,
                            onError = subscription.error,
                            refreshInterval = subscription.hours,
                            url = subscription.url,
                            updating = feeds.updating(subscription.id),
                            leaveOut = subscription.leaveOut,
                            olderLeftOut = subscription.kept.left,
                        ))
                    }
                },
                editing = ownNodes.editing, qr = ownNodes.qr,
                speedTesting = speedTesting, selected = selected, testing = testing,
                noticeText = nodesNotice?.first, isError = nodesNotice?.second ?: false,
            )
        )
    }

    /**
     * Binding port 0 on loopback lets the system pick a free port; the socket closes before
     * returning, so another process could take the port before it is used.
     */
    internal fun freePort() = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
    internal fun token(): String {
        val format = HexFormat.of()
        // 16 random bytes give a 32-character lowercase hex string.
        return format.formatHex(ByteArray(16).also { SecureRandom().nextBytes(it) })
    }

    companion object
}
