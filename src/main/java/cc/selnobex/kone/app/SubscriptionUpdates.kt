package cc.selnobex.kone.app

import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.NodeFilter
import cc.selnobex.kone.shared.SubscriptionContent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * Fetches subscriptions and files the result:
 * adding a URL and refreshing an existing one take the same road.
 * The host decides which nodes may be kept ([Host.accepted]).
 */
class SubscriptionUpdates(
    private val scope: CoroutineScope,
    private val subscriptions: Subscriptions,
    private val host: Host,
) {
    /** Things the updater asks of its owner. */
    interface Host {
        /** Tell the user, one short line. */
        fun tell(message: String, error: Boolean)

        /** Show a warning outside the normal channels (e.g. a notification). */
        fun notice(text: String)

        /** The config to keep nodes against, or null when there is none. */
        val managed: JsonObject?

        /** The proxy port to fetch through, or null to fetch directly. */
        val proxied: Int?

        /** The id of the subscription in use. */
        val inUse: String?

        /** Draw the list again. */
        fun refresh()

        /** Called when the nodes have changed. */
        fun nodesChanged()

        /** Called after a subscription has been edited. */
        fun reload()

        /** Called when the subscription in use has been removed. */
        fun restart()

        /** Check a subscription's nodes against [managed] and return what was kept. */
        fun accepted(managed: JsonObject, nodes: List<JsonObject>): List<JsonObject>
    }

    // Ids of the subscriptions being fetched right now.
    private val updating = HashSet<String>()

    // Warnings already shown, so the same one is not shown at every fetch.
    private val warned = HashSet<String>()

    /** Whether this subscription is being fetched right now. */
    fun updating(id: String): Boolean = id in updating

    /**
     * Add the subscription link found in [text], if there is one.
     *
     * @return false if [text] was no subscription after all
     */
    fun add(text: String): Boolean {
        val url = SubscriptionContent.linkOf(text) ?: return false
        keep(url)?.let { host.tell(it, true) }
        return true
    }

    /**
     * Add [url] as a subscription and fetch it.
     *
     * @return what stopped it, or null when it was added and a fetch started
     */
    fun keep(url: String): String? {
        val added = subscriptions.add(url, SubscriptionContent.name(url, null))
            ?: return if (subscriptions.all.size >= 20) {
                tr("No more subscriptions can be added")
            } else {
                tr("This subscription is already here")
            }
        host.refresh()
        // Only this first fetch may take a schedule from the header.
        update(added.id, first = true)
        return null
    }

    /**
     * Fetch a subscription now and refresh its nodes.
     *
     * @param first whether to take over a schedule the header only hints at;
     *   every later fetch keeps its own
     */
    fun update(id: String, first: Boolean = false) {
        // Without a config there is no fetch and no busy marker.
        val managed = host.managed ?: return // nothing to keep nodes against
        // A second call while a fetch is still running is dropped, so updateDue cannot start the
        // same fetch twice.
        if (!updating.add(id)) return // already being fetched
        host.refresh() // show it is busy
        scope.launch {
            val outcome = withContext(Dispatchers.IO) {
                // Any exception from fetch becomes a null outcome, so the user is told nothing.
                runCatching { fetch(id, managed, first) }.getOrNull()
            }
            // This is cleared whether the fetch succeeded, threw or kept nothing, so an id never
            // stays marked busy. It runs on the scope's dispatcher, not on IO.
            updating.remove(id)
            host.nodesChanged()
            outcome?.let { host.tell(it.first, it.second) }
        }
    }

    /** Fetches the subscriptions whose schedule has run out. */
    fun updateDue(now: Long = System.currentTimeMillis()) {
        subscriptions.all.filter { it.due(now) }.forEach { update(it.id) }
    }

    /**
     * Fetch [id]'s nodes and file what it sent and what that says about the
     * fetch itself.
     *
     * @return a note on how many nodes were kept and left out, and whether
     * that is an error; null when nothing was left out or the fetch failed
     */
    @Suppress("LongMethod", "ReturnCount") // one pass; the failures leave early
    internal fun fetch(id: String, managed: JsonObject, first: Boolean): Pair<String, Boolean>? {
        val subscription = subscriptions.all.find { it.id == id } ?: return null
        val now = System.currentTimeMillis()
        val fetched = try {
            SubscriptionFetch.fetch(subscription.url, host.proxied)
        } catch (failure: Exception) {
            // A failed fetch records only the time and the reason, and lastOk and the kept nodes
            // are untouched.
            subscriptions.change(id) {
                it.copy(tried = now, error = SubscriptionFetch.reason(failure))
            }
            return null
        }
        val read = SubscriptionContent.read(fetched.body)
        val kept = host.accepted(managed, read.nodes)
        // With nothing kept, lastOk and the kept nodes stay as they were, so the previous nodes
        // remain in use.
        if (kept.isEmpty()) {
            subscriptions.change(id) {
                it.copy(
                    tried = now,
                    info = fetched.info ?: it.info,
                    error = read.refusal ?: tr("No usable nodes"),
                )
            }
            return null
        }
        // A name kept from the moment the link was added was only ever a
        // guess, so the provider may have it; one typed by the user is
        // theirs and survives.
        val madeUp = subscription.name == SubscriptionContent.name(subscription.url, null)
        subscriptions.change(id) {
            it.copy(
                name = if (madeUp) fetched.name else it.name,
                // Only the first fetch may learn a schedule from the header.
                hours = if (first) fetched.hours ?: it.hours else it.hours,
                updated = now,
                tried = now,
                info = fetched.info ?: it.info,
                nodes = kept,
                error = null,
            )
        }
        // Notify once per distinct warning.
        val updated = subscriptions.all.find { it.id == id }
        // Nothing ever clears warned, so a warning that goes away and later comes back is not
        // shown a second time.
        updated?.warning(now)?.takeIf { warned.add(it) }?.let { host.notice(it) }
        // Left out counts the nodes the host dropped plus those refused while reading. For
        // example, 10 read, 7 kept and 2 refused gives "7 nodes kept, 5 left out".
        val left = read.nodes.size - kept.size + read.refused
        return if (left > 0) {
            "${kept.size} nodes kept, $left left out" to false
        } else {
            null
        }
    }

    /**
     * Take over an edited subscription, refetching when its address changed.
     *
     * @return false if the values were refused or the subscription is gone
     */
    fun edit(id: String, name: String, url: String, hours: Int, leaveOut: String = ""): Boolean {
        // Hours run from 0 to 720 inclusive.
        if (!SubscriptionContent.acceptable(url) || hours !in 0..720) return false
        val before = subscriptions.all.find { it.id == id } ?: return false
        subscriptions.change(id) {
            // A blank name keeps the current one.
            val newName = name.ifBlank { it.name }
            // The name is cut to its first 32 characters.
            it.copy(name = newName.take(32), url = url, hours = hours, leaveOut = NodeFilter.clean(leaveOut))
        }
        host.reload()
        // The refetch runs without first, so the hours just set are not replaced by the header's.
        if (url != before.url) update(id)
        return true
    }

    /** Take a subscription off, and restart when it was the one in use. */
    fun remove(id: String) {
        // Whether the subscription in use is the one going.
        val used = host.inUse == id
        // When the id was not there, nothing is redrawn or restarted.
        if (!subscriptions.remove(id)) return
        host.nodesChanged()
        if (used) host.restart()
    }
}
