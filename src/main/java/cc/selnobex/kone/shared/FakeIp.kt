package cc.selnobex.kone.shared

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/**
 * FakeIP DNS server and rule helpers for sing-box configs.
 */
object FakeIp {
    const val TAG = "fake-dns"

    const val INET4 = "198.18.0.0/15"
    const val INET6 = "fc00::/18"

    private const val REMOTE = "proxy-dns"

    /**
     * Domains that are resolved through the node instead of getting fake addresses.
     */
    val REAL = listOf("msftncsi.com", "msftconnecttest.com")

    /**
     * Whether [address] belongs to the FakeIP pool ([INET4] or [INET6]).
     */
    fun isFake(address: String): Boolean {
        val host = address.trim().lowercase()
        return if (':' !in host) {
            val v4 = host.split('.').mapNotNull(String::toIntOrNull)
            // The /15 pool covers exactly 198.18.x.x and 198.19.x.x.
            v4.size == 4 && v4[0] == 198 && v4[1] in 18..19
        } else {
            val groups = host.split(':')
            // The /18 pool means the first group is fc00 and the second is below 0x4000; a missing
            // group, as in "fc00::1", counts as 0.
            groups.firstOrNull() == "fc00" &&
                (groups.getOrNull(1)?.ifEmpty { null }?.toIntOrNull(16) ?: 0) < 0x4000
        }
    }

    /**
     * Whether a rule resolves exactly the [REAL] domains through the node.
     */
    fun isRealNames(domainSuffix: List<String>?, server: String?): Boolean =
        throughNode(server) && domainSuffix == REAL

    /**
     * Matches "proxy-dns" and derived tags such as "proxy-dns-1".
     */
    fun throughNode(server: String?): Boolean =
        server == REMOTE || server?.startsWith(REMOTE + "-") == true

    fun server(ipv6: Boolean): JsonObject = buildJsonObject {
        put("type", "fakeip"); put("tag", TAG); put("inet4_range", INET4)
        if (ipv6) put("inet6_range", INET6)
    }

    /**
     * Puts a FakeIP rule for A (and, with [ipv6], AAAA) queries in front of every rule that
     * resolves through the node, then appends rules for the [REAL] domains and a FakeIP catch-all.
     */
    fun rules(rules: List<JsonObject>, ipv6: Boolean): List<JsonObject> {
        val types = buildJsonArray {
            add("A")
            if (ipv6) add("AAAA")
        }
        val real = buildJsonArray { REAL.forEach { add(it) } }
        return buildList {
            rules.forEach { rule ->
                if (throughNode((rule["server"] as? JsonPrimitive)?.content)) {
                    // Rules without a domain matcher first get a copy limited to the REAL domains.
                    if (rule.keys.none { it in NAMED }) add(JsonObject(rule + ("domain_suffix" to real)))
                    // The FakeIP copy comes before the original rule, so A and AAAA queries get
                    // fake addresses and other query types fall through to the original.
                    add(JsonObject(rule + mapOf("query_type" to types, "server" to JsonPrimitive(TAG))))
                }
                add(rule)
            }
            // These run after every input rule: the REAL domains resolve through the node, then
            // remaining A/AAAA queries get fake addresses.
            add(JsonObject(mapOf("domain_suffix" to real, "server" to JsonPrimitive(REMOTE))))
            add(JsonObject(mapOf("query_type" to types, "server" to JsonPrimitive(TAG))))
        }
    }

    private val NAMED = setOf("domain", "domain_suffix", "domain_keyword", "domain_regex", "rule_set")
}
