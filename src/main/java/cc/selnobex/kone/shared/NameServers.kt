/*
 * Turns user-entered domain and resolver pairs into config. clean normalizes and filters the
 * pairs, then groups them by server with numbered tags. dnsRules and servers emit rule and udp
 * server objects that share those tags. parse reads one text line through the same clean and
 * flatten path.
 */
package cc.selnobex.kone.shared

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** Pure config shaping for user-supplied name servers. */
object NameServers {

    /** Most domains kept across all groups. */
    const val MOST = 16

    data class Group(val tag: String, val server: String, val domains: List<String>)

    fun clean(entries: List<NameServer>): List<Group> {
        val groups = linkedMapOf<String, MutableList<String>>()
        val seen = mutableSetOf<String>()
        for (e in entries) {
            val domain = e.domain.trim().lowercase()
            // Trimming and lowercasing before the duplicate check make "Ex.com " and "ex.com"
            // count once; the MOST cap is tested only after a valid server, so rejected entries
            // take no slot.
            if (domain.length > 253 || !Names.isSite(domain) || domain in seen) continue
            val server = Names.address(e.server) ?: continue
            if (seen.size == MOST) continue
            seen += domain
            groups.getOrPut(server) { mutableListOf() } += domain
        }
        /**
         * Tags follow first-seen server order: servers A, B, A give own-dns-1 with two domains and
         * own-dns-2 with one.
         */
        return groups.entries.mapIndexed { i, (server, domains) ->
            Group(tag = "own-dns-${i + 1}", server = server, domains = domains)
        }
    }

    fun flatten(groups: List<Group>): List<NameServer> =
        groups.flatMap { g -> g.domains.map { NameServer(it, g.server) } }

    /** Accepts `domain server` or `server domain`, separated by whitespace,
     *  commas or `=`. */
    fun parse(line: String): NameServer? {
        val parts = line.trim().split(Regex("[\\s,=]+")).filter { it.isNotEmpty() }
        if (parts.size != 2) return null
        val (first, second) = parts
        // If Names.address accepts the first token, that token is the server; otherwise the order
        // is domain then server.
        val raw = if (Names.address(first) != null) NameServer(second, first) else NameServer(first, second)
        // Reusing clean applies the same checks, so an invalid line yields null.
        return flatten(clean(listOf(raw))).firstOrNull()
    }

    /** DNS rules routing each group's domain suffixes to its server tag. */
    fun dnsRules(groups: List<Group>): List<JsonObject> = groups.map { group ->
        buildJsonObject {
            put("domain_suffix", JsonArray(group.domains.map(::JsonPrimitive)))
            put("server", group.tag)
        }
    }

    fun servers(groups: List<Group>): List<JsonObject> = groups.map { group ->
        buildJsonObject {
            put("type", "udp")
            put("tag", group.tag)
            put("server", group.server)
        }
    }
}
