package cc.selnobex.kone.app

import cc.selnobex.kone.core.CoreConnection
import cc.selnobex.kone.core.KoneConfig

/**
 * Learns which sites only work once traffic goes through the node.
 *
 * Connection outcomes are watched: a site we went to *direct* and whose connections
 * never carried data is marked "probably needs the route". The detector is read-only;
 * acting on it is the user's choice (see [dismiss]).
 */
class ConnectionWatch(private val window: Long = WINDOW) {

    /** A site whose direct connections all failed in the window, with how many did. */
    data class Advice(val site: String, val failures: Int)

    private data class Outcome(val site: String, val via: String, val worked: Boolean, val at: Long)

    private data class Seen(
        val site: String?,  // bare host when the target counts as a site, else null
        val via: String,    // DIRECT or a node name
        val first: Long,
        var down: Long,
        var up: Long,
        var judged: Boolean,
    )

    private val open = HashMap<String, Seen>()
    private val outcomes = ArrayDeque<Outcome>()
    private val dismissed = HashSet<String>()

    /**
     * Feed one sample of the live connections. [now] is explicit so the decay is
     * testable. Thread-safe.
     */
    @Synchronized
    fun sample(connections: List<CoreConnection>, now: Long) {
        val alive = HashSet<String>(connections.size)
        for (c in connections) {
            alive.add(c.id)
            val seen = open.getOrPut(c.id) {
                // Site and route are fixed on first sight, and only the byte counts are refreshed
                // later.
                Seen(site(c.target), c.via, now, down = 0, up = 0, judged = false)
            }
            seen.down = c.down
            seen.up = c.up
            if (seen.judged) continue
            if (seen.down >= ANSWERED) {
                judge(seen, worked = true, now)
            } else if (seen.up > 0 && seen.down == 0L && now - seen.first >= STALL) {
                judge(seen, worked = false, now)
            }
        }

        // Connections that vanished after sending are judged by what they received.
        for (gone in (open.keys - alive)) {
            val seen = open.remove(gone) ?: continue
            // A connection that never sent anything records no outcome.
            if (!seen.judged && seen.up > 0) judge(seen, worked = seen.down >= ANSWERED, now)
        }

        /**
         * Outcomes are appended in sample order, so trimming from the front holds while now never
         * goes backwards. An outcome exactly one window old is kept.
         */
        while (outcomes.isNotEmpty() && now - outcomes.first().at > window) outcomes.removeFirst()
    }

    /** Sites worth advising on right now, most-failed first. */
    @Synchronized
    fun advice(): List<Advice> =
        outcomes.filter { it.via == DIRECT && it.site.isNotEmpty() }
            .groupBy { it.site }
            .filter { (site, list) ->
                site !in dismissed && list.none { it.worked } && list.size >= FAILURES
            }
            .map { (site, list) -> Advice(site, list.size) }
            .sortedByDescending { it.failures }

    /**
     * Are fresh connections of this [via] route clearly dying without ever carrying
     * data right now.
     */
    @Synchronized
    fun stalling(via: String, now: Long): Boolean {
        val recent = outcomes.filter { it.via == via && now - it.at <= STALL_WINDOW }
        val failed = recent.count { !it.worked }
        // One working connection in the last 30 s clears the stall, so three failures and one
        // success gives false.
        return failed >= STALLS && recent.none { it.worked }
    }

    /** Stop advising about [site]. */
    @Synchronized
    fun dismiss(site: String) {
        dismissed.add(site)
    }

    /** Bare host for a `host:port` target when it counts as a site; a bracketed IPv6 target is skipped. */
    private fun site(target: String): String? {
        if (target.startsWith("[")) return null
        // Without a colon the whole target is the host, so "Example.com:443" gives "example.com".
        val host = target.substringBeforeLast(':', target).lowercase()
        return host.takeIf(KoneConfig::isSite)
    }

    /** A connection is judged once — a later burst of data must not un-fail it. */
    private fun judge(seen: Seen, worked: Boolean, now: Long) {
        seen.judged = true
        // Targets that are not sites are stored with an empty site. Advice skips them, but
        // stalling still counts them.
        outcomes.addLast(Outcome(seen.site.orEmpty(), seen.via, worked, now))
        // The history is capped at MOST entries even inside the window, and the oldest outcomes
        // are dropped first.
        while (outcomes.size > MOST) outcomes.removeFirst()
    }

    companion object {
        const val DIRECT = "direct"
        const val ANSWERED = 512L // bytes down before a connection counts as working
        const val STALL = 8_000L // ms a sending connection may go without data before it counts as failed
        const val WINDOW = 5 * 60_000L
        const val FAILURES = 3
        const val STALLS = 3
        const val STALL_WINDOW = 30_000L
        const val MOST = 2_000
    }
}
