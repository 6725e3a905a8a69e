/*
 * Backups turns the app's preferences, subscriptions and imported nodes into backup text and
 * merges such text back in. write copies every preference, each subscription's name, url, hours
 * and leaveOut, and the imported nodes into a Backup and serializes it. restore parses the text,
 * then overwrites single settings only where the backup carries them and joins list settings with
 * the current ones, dropping duplicates. It then re-adds subscriptions, fetching each one added,
 * and, when Host reports a managed profile, filters and adds imported nodes in a coroutine. Host
 * supplies the UI state and the side effects, and restore calls host.restart last without waiting
 * for that coroutine.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.core.KoneConfig
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.NodeFilter
import cc.selnobex.kone.shared.SubscriptionContent
import cc.selnobex.kone.ui.ToolsState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Backup writing and restoring. See [write] and [restore]. */
class Backups(
    private val scope: CoroutineScope,
    private val preferences: Preferences,
    private val subscriptions: Subscriptions,
    private val imports: Imports,
    private val host: Host
) {

    /** What the backup reads out of the app and takes back into it. */
    interface Host {
        val tools: ToolsState
        /**
         * Takes a function from the old state to the new one.
         */
        fun update(change: (ToolsState) -> ToolsState)

        /** The managed profile document, if there is one. */
        val managed: JsonObject?
        /** Keep only the nodes a profile may take. */
        fun accepted(managed: JsonObject, nodes: List<JsonObject>): List<JsonObject>
        fun showSettings()
        fun updateLists()
        /** Pull a subscription in. */
        fun fetch(id: String)
        fun nodesChanged()
        fun restart()
    }

    /** The backup as text. */
    fun write(): String = Backup(
        mode = preferences.mode,
        way = preferences.way,
        bypass = preferences.bypass,
        direct = preferences.direct,
        proxied = preferences.proxied,
        rules = preferences.rules,
        blockAds = preferences.blockAds,
        remoteDns = preferences.remoteDns,
        directDns = preferences.directDns,
        ipv6 = preferences.ipv6,
        fakeIp = preferences.fakeIp,
        failover = preferences.failover,
        hosts = preferences.hosts,
        unmatchedDirect = preferences.unmatchedDirect,
        nameServers = preferences.nameServers,
        region = preferences.region,
        subscriptions =
            subscriptions.all.map {
                // Subscription ids are not written, so restore gets new ids from
                // subscriptions.add.
                Backup.Entry(it.name, it.url, it.hours, it.leaveOut)
            },
        imported = imports.all
    ).write()

    /**
     * Put a backup back in place, merging with what is already there.
     * @return the message to show, or null when the text reads no backup.
     */
    fun restore(text: String): String? {
        // Unreadable text returns null before any setting is touched.
        val backup = Backup.read(text) ?: return null
        // A mode outside KoneConfig.MODES is ignored and the current mode stays.
        backup.mode
            ?.takeIf { it in KoneConfig.MODES }
            ?.let {
                preferences.mode = it
                host.update { state -> state.copy(mode = it) }
            }
        backup.way
            ?.takeIf { it == "Adapter" || it == "Proxy" }
            ?.let {
                preferences.way = it
                host.update { state -> state.copy(way = it) }
            }
        // Deduplication ignores case and keeps the first copy, so an existing "Foo" wins over a
        // restored "foo".
        preferences.bypass =
            (preferences.bypass + backup.bypass)
                .distinctBy { it.lowercase() }

        // Restored entries pass through KoneConfig.site and are dropped where it returns null;
        // existing entries are kept as they are.
        preferences.direct =
            (preferences.direct + backup.direct.mapNotNull { raw -> KoneConfig.site(raw) }).distinct()

        // This runs after direct is assigned, so a site newly restored as direct is also removed
        // from proxied, including one already stored there.
        preferences.proxied =
            (preferences.proxied + backup.proxied.mapNotNull { raw -> KoneConfig.site(raw) })
                .filterNot { it in preferences.direct }
                .distinct()

        preferences.rules = (preferences.rules + backup.rules).distinct()
        // Each nullable setting changes only when the backup holds a value.
        backup.blockAds?.let { preferences.blockAds = it }
        backup.remoteDns?.let { preferences.remoteDns = it }
        backup.directDns?.let { preferences.directDns = it }
        backup.ipv6?.let { preferences.ipv6 = it }
        backup.fakeIp?.let { preferences.fakeIp = it }
        backup.failover?.let { preferences.failover = it }
        // An empty restored list leaves the stored list untouched.
        if (backup.hosts.isNotEmpty()) {
            preferences.hosts = (preferences.hosts + backup.hosts).distinct()
        }
        if (backup.nameServers.isNotEmpty()) {
            preferences.nameServers = (preferences.nameServers + backup.nameServers).distinct()
        }
        backup.region?.let { preferences.region = it }
        backup.unmatchedDirect?.let { preferences.unmatchedDirect = it }
        // The UI state learns the merged bypass list, next to mode and way set above.
        host.update { it.copy(bypass = preferences.bypass) }
        host.showSettings()
        // Lists are refreshed only when a restored rule has kind "set".
        if (backup.rules.any { it.kind == "set" }) {
            host.updateLists()
        }
        // Only acceptable links are added; each added one is then fetched.
        backup.subscriptions
            .mapNotNull { entry ->
                if (!SubscriptionContent.acceptable(entry.url)) {
                    return@mapNotNull null
                }
                // Names are cut to 32 characters; when add returns null the entry is skipped and
                // not fetched. Hours are clamped, so 1000 becomes 720 and -5 becomes 0.
                subscriptions.add(entry.url, entry.name.take(32))?.also { added ->
                    subscriptions.change(added.id) {
                        it.copy(
                            hours = entry.hours.coerceIn(0, 720),
                            leaveOut = NodeFilter.clean(entry.leaveOut)
                        )
                    }
                }
            }
            .forEach { host.fetch(it.id) }

        // Imported nodes are checked without their tags, then paired back with the tag
        // they were exported under. A managed profile keeps only the nodes it accepts.
        host.managed
            ?.let { managed ->
                if (backup.imported.isNotEmpty()) {
                    scope.launch {
                        val changed =
                            withContext(Dispatchers.IO) {
                                val offered =
                                    backup.imported.map {
                                        // The tag is removed so accepted nodes can be compared by
                                        // content alone.
                                        JsonObject(it.minus("tag"))
                                    }
                                val allowed = host.accepted(managed, offered)
                                imports.addOutbounds(
                                    allowed.map { outbound ->
                                        val entry =
                                            backup.imported.firstOrNull {
                                                // The first imported node with equal content
                                                // supplies the tag, so two nodes that differ only in
                                                // tag both get the first one's tag.
                                                JsonObject(it.minus("tag")) ==
                                                    outbound
                                            }
                                        // The tag is null when it is missing or is not a
                                        // primitive.
                                        outbound to (entry?.get("tag") as? JsonPrimitive)?.content
                                    }
                                )
                            }
                        // addOutbounds returns a count, and nodesChanged runs only when it is
                        // above zero.
                        if (changed > 0) {
                            host.nodesChanged()
                        }
                    }
                }
            }
        host.restart()
        return tr("Backup restored")
    }
}
