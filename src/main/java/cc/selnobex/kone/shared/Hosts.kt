package cc.selnobex.kone.shared

import java.util.Locale
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * Hosts maps site names to fixed addresses, answered through sing-box DNS rules.
 */
object Hosts {
  /** Most names kept. */
  const val NAMES = 64

  /** Most addresses kept per name. */
  const val ADDRESSES = 8

  /** The addresses of one name, split into IPv4 and IPv6. */
  data class Group(val name: String, val v4: List<String>, val v6: List<String>)

  /** Groups entries by name, dropping invalid, duplicate and over-limit ones. */
  fun clean(entries: List<Host>): List<Group> {
    val groups = LinkedHashMap<String, Pair<MutableList<String>, MutableList<String>>>()
    val seen = HashSet<String>()
    for (entry in entries) {
      val name = entry.name.trim().lowercase(Locale.ROOT)
      // 253 characters is the longest name DNS allows.
      if (name.length > 253 || !Names.isSite(name)) continue
      val address = entry.address.trim()
      // An address with a prefix length is a range, not one host, so it is dropped.
      if (address.contains('/')) continue
      val host = Names.network(address)?.substringBefore('/') ?: continue
      // The same name and address pair is kept once, however the input spelled it.
      if ("$name $host" in seen) continue
      val group = groups[name] ?: run {
        // Past NAMES, new names are dropped, but names already kept still take addresses.
        if (groups.size == NAMES) null
        else Pair(mutableListOf<String>(), mutableListOf<String>()).also { groups[name] = it }
      } ?: continue
      if (group.first.size + group.second.size == ADDRESSES) continue
      seen.add("$name $host")
      // Only IPv6 addresses contain a colon.
      if (host.contains(':')) group.second.add(host) else group.first.add(host)
    }
    return groups.map { (name, pair) -> Group(name, pair.first, pair.second) }
  }

  fun flatten(groups: List<Group>): List<Host> {
    return groups.flatMap { g -> (g.v4 + g.v6).map { Host(g.name, it) } }
  }

  /** One `address name` line, or a bare `name address` line. */
  fun parse(line: String): Host? {
    val parts = line.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }
    if (parts.size != 2) return null
    val (first, second) = parts
    // Either order is accepted; a leading plain address means an address-then-name line.
    val host =
      if (Names.network(first) != null && '/' !in first) Host(second, first)
      else Host(first, second)
    // Running through clean applies the same rules to a single line; null when the entry is
    // rejected.
    return flatten(clean(listOf(host))).singleOrNull()
  }

  /** How much an import read, and how much it had to skip. */
  class Read(val hosts: List<Host>, val left: Int)

  /** Local and loopback names, never an override. */
  private val LOCAL = setOf(
    "localhost", "localhost.localdomain", "local", "broadcasthost",
    "ip6-localhost", "ip6-loopback", "ip6-localnet", "ip6-mcastprefix",
    "ip6-allnodes", "ip6-allrouters", "ip6-allhosts",
  )

  /**
   * Read a hosts file: `address name [aliases]`, `#` until end of line.
   *
   * Blank lines and comments are not entries. Anything else that is not
   * hosts-shaped is counted in [Read.left] instead.
   */
  fun read(text: String): Read {
    val found = ArrayList<Host>()
    var left = 0
    for (raw in text.lines()) {
      val line = raw.substringBefore('#').trim()
      val parts = line.split(Regex("\\s+")).filter { it.isNotEmpty() }
      if (parts.isEmpty()) continue
      val address = parts.first().takeIf { Names.network(it) != null && '/' !in it }

      val sites: List<String>? =
        when {
          // Each alias becomes its own entry, and local names are left out.
          address != null && parts.size >= 2 ->
            parts.drop(1).filter { it.lowercase(Locale.ROOT) !in LOCAL }.map { "$it $address" }
          // Two fields without a leading address may still be a bare name-then-address line.
          parts.size == 2 -> listOf(parts.joinToString(" "))
          else -> null
        }
      if (sites == null) {
        left++
        continue
      }
      if (sites.isEmpty()) continue // every name was a local one

      val read = sites.mapNotNull { parse(it) }
      if (read.isEmpty()) {
        left++ // hosts-shaped, and every site it names was rejected
        continue
      }
      found.addAll(read)
    }
    /**
     * The same entry repeated on several lines is kept once.
     */
    return Read(found.distinct(), left)
  }

  /**
   * One predefined `dns.rules` entry per name and query type (A and AAAA),
   * answering with that name's addresses; a type without addresses gets no answer.
   */
  fun dnsRules(groups: List<Group>): List<JsonObject> {
    return groups.flatMap { g ->
      listOf(Triple("A", "A", g.v4), Triple("AAAA", "AAAA", g.v6)).map { (type, record, addrs) ->
        buildJsonObject {
          put("domain", buildJsonArray { add(JsonPrimitive(g.name)) })
          put("query_type", buildJsonArray { add(JsonPrimitive(type)) })
          put("action", "predefined")
          if (addrs.isNotEmpty()) {
            put(
              "answer",
              JsonArray(addrs.map { JsonPrimitive("${g.name}. IN $record $it") }),
            )
          }
        }
      }
    }
  }

  /** A resolve rule covering every grouped name. */
  fun resolveRule(groups: List<Group>): JsonObject =
    buildJsonObject {
      put("domain", JsonArray(groups.map { JsonPrimitive(it.name) }))
      put("action", "resolve")
    }
}
