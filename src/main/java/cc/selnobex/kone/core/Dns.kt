/*
 * Turns DNS choices into a normalized stored form and into JSON server entries. The remote entry
 * is an HTTPS server tagged proxy-dns that goes through the proxy detour; the direct entry is a
 * UDP server tagged local-dns. A remote choice is a preset name or an https URL checked by doh; a
 * direct choice is a preset name or an IP address. The choice functions return an empty string for
 * invalid input, while the builders fall back to defaults.
 */
package cc.selnobex.kone.core

import cc.selnobex.kone.shared.Names
import cc.selnobex.kone.shared.Region
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object Dns {
    /**
     * A linked map keeps the presets in insertion order.
     */
    val REMOTE = linkedMapOf(
        "cloudflare" to "1.1.1.1",
        "google" to "8.8.8.8",
        "quad9" to "9.9.9.9",
    )
    val DIRECT = Region.DIRECT

    fun remoteChoice(choice: String): String {
        val value = choice.trim()
        if (REMOTE.containsKey(value)) return value
        val local = doh(value) ?: return ""
        val (host, port, path) = local
        val formatted = if (host.contains(':')) "[$host]" else host
        return "https://$formatted:$port$path"
    }

    fun directChoice(choice: String): String {
        val value = choice.trim()
        if (DIRECT.containsKey(value)) return value
        return address(value).orEmpty()
    }

    fun remote(choice: String): JsonObject {
        val map = linkedMapOf(
            "type" to JsonPrimitive("https"),
            "tag" to JsonPrimitive("proxy-dns"),
            "server" to JsonPrimitive("1.1.1.1"),
            "detour" to JsonPrimitive("proxy"),
        )
        REMOTE[choice]?.let {
            map["server"] = JsonPrimitive(it)
            return JsonObject(map)
        }
        val server = doh(choice) ?: return JsonObject(map)
        val (host, port, path) = server
        map["server"] = JsonPrimitive(host)
        // Default values are omitted, so only a non-standard port or path is written.
        if (port != 443) map["server_port"] = JsonPrimitive(port)
        if (path != "/dns-query") map["path"] = JsonPrimitive(path)
        // A host name rather than an address is resolved through the local-dns server.
        if (address(host) == null) map["domain_resolver"] = JsonPrimitive("local-dns")
        return JsonObject(map)
    }

    fun direct(choice: String, region: String = "china"): JsonObject {
        // Lookup order is preset name, then literal address, then the region's default.
        val server = DIRECT[choice] ?: address(choice) ?: Region.directDefault(region)
        return JsonObject(
            mapOf(
                "type" to JsonPrimitive("udp"),
                "tag" to JsonPrimitive("local-dns"),
                "server" to JsonPrimitive(server),
            ),
        )
    }

    /**
     * With IPv6 enabled, IPv4 is preferred but IPv6 is still allowed; otherwise only IPv4 is used.
     */
    fun strategy(ipv6: Boolean): String = if (ipv6) "prefer_ipv4" else "ipv4_only"

    private fun doh(text: String): Triple<String, Int, String>? {
        val value = text.trim()
        if (!value.startsWith("https://")) return null
        val rest = value.removePrefix("https://")
        if (rest.length > 200) return null
        val slash = rest.indexOf('/')
        val authority = if (slash >= 0) rest.substring(0, slash) else rest
        val path = if (slash >= 0) rest.substring(slash) else "/dns-query"
        if (!path.matches(PATH)) return null
        if (authority.startsWith("[")) {
            val close = authority.indexOf(']')
            if (close < 0) return null
            val after = authority.substring(close + 1)
            val port = when {
                after.isEmpty() -> 443
                after.startsWith(":") -> UserRules.portNumber(after.substring(1)) ?: return null
                else -> return null
            }
            val host = address(authority.substring(1, close)) ?: return null
            // Brackets are accepted only around an IPv6 address.
            return if (host.contains(':')) Triple(host, port, path) else null
        }
        val colon = authority.indexOf(':')
        val port = if (colon >= 0) UserRules.portNumber(authority.substring(colon + 1)) ?: return null else 443
        val host = (if (colon >= 0) authority.substring(0, colon) else authority).lowercase()
        val address = address(host)
        if (address != null && !address.contains(':')) return Triple(address, port, path)
        // Anything else must be a site name of at most 253 characters.
        return if (host.length <= 253 && KoneConfig.isSite(host)) Triple(host, port, path) else null
    }

    /**
     * The path is a slash followed by up to 99 safe characters, so a query string is rejected.
     */
    private val PATH = Regex("/[A-Za-z0-9/_.~-]{0,99}")

    internal fun address(text: String): String? = Names.address(text)
}
