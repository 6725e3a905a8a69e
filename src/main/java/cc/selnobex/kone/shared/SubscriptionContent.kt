package cc.selnobex.kone.shared

import java.net.URI
import java.net.URLDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull

/**
 * Turns one subscription response into node outbounds, whatever shape the server chose to send:
 * - a sing-box JSON profile keeps the outbounds of the wanted types that name no file
 * - chain tunnels survive, provided each outbound dials through another the list actually carries;
 * a chain that cannot be resolved is refused
 * - a clash profile is read through [ClashProxies]
 * - anything else is read as share links, link by link
 *
 * Every node gets its own tag, and chain detours are rewritten onto the renamed nodes.
 */
object SubscriptionContent {

    /** How many nodes one subscription may import at most. */
    const val MOST = 500

    /** Outbound types read from a subscription. */
    val PROXY_TYPES: Set<String> = setOf(
        "vless", "vmess", "trojan", "shadowsocks", "socks",
        "http", "hysteria", "hysteria2", "tuic", "ssh", "anytls", "shadowtls",
    )

    /** One read of a subscription: the nodes it held, how many it carried that could not be used, and why. */
    class Read(val nodes: List<JsonObject>, val refused: Int, val refusal: String?)

    fun read(body: String, types: Set<String> = PROXY_TYPES): Read {
        // The BOM is removed so a JSON profile that starts with one still matches the "{" check
        // below.
        val text = body.trim().removePrefix("\uFEFF")
        return when {
            // Any body starting with "{" is read as sing-box only; invalid JSON is refused rather
            // than retried as links.
            text.startsWith("{") -> singBox(text, types)
            ClashProxies.looksLikeClash(text) -> clash(text)
            else -> {
                val links = ShareLinks.findAll(text)
                if (links.isEmpty()) Read(emptyList(), 0, "No nodes found in the subscription")
                else {
                    var refused = 0
                    var refusal: String? = null
                    // Every failed link is counted, but only the first failure message is kept.
                    val parsed = links.mapNotNull { link ->
                        runCatching { ShareLinks.parse(link) }
                            .onFailure { refused++; if (refusal == null) refusal = it.message }
                            .getOrNull()
                    }.map { (Json.parseToJsonElement(it.outbound.toString()) as JsonObject) to it.name }
                    Read(tagged(parsed), refused, refusal)
                }
            }
        }
    }

    fun clash(text: String): Read {
        val parsed = ClashProxies.read(text)
        // An empty clash profile is reported in subscription wording; any other refusal passes
        // through unchanged.
        val refusal = if (parsed.named.isEmpty() && parsed.refused == 0 &&
            parsed.refusal == "No nodes found in the profile"
        ) "No nodes found in the subscription" else parsed.refusal
        return Read(tagged(parsed.named), parsed.refused, refusal)
    }

    private fun singBox(text: String, types: Set<String>): Read {
        val profile = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull()
            ?: return Read(emptyList(), 0, "The subscription is not valid JSON")

        val imported = (profile["outbounds"] as? JsonArray)?.filterIsInstance<JsonObject>().orEmpty()
            .filter { text(it, "type") in types }

        var refused = 0
        val servable = imported.filterNot { namesAFile(it) }.also { refused += imported.size - it.size }
        // Only outbounds that survived the type and file filters are indexed, so a detour to a
        // filtered-out outbound counts as dangling.
        val byTag = servable.associateBy { text(it, "tag") ?: "" }
        // A chain names another outbound this same list must carry; one dangling detour
        // refuses the node.
        val runnable = servable.filter { chainResolves(byTag, it) }.also {
            refused += servable.size - it.size
        }

        // Tags must be unique; nodes are renamed before they are handed on.
        val named = runnable.map { JsonObject(it - "tag") to text(it, "tag") }
        val renamed = tagged(named)

        // Chain detours follow the renames, to the tag the node actually carries.
        val tagOf = HashMap<String, String>()
        // Pairing by position works because tagged keeps order; when two nodes shared a tag,
        // detours point to the first one's new tag.
        for ((before, after) in runnable.zip(renamed)) {
            tagOf.putIfAbsent(text(before, "tag") ?: "", text(after, "tag") ?: "")
        }
        val withChains = renamed.map { node ->
            val detour = text(node, "detour")
            if (detour == null) node else buildJsonObject {
                node.forEach { (name, value) -> put(name, value) }
                // A detour with no recorded rename keeps its original text.
                put("detour", JsonPrimitive(tagOf[detour] ?: detour))
            }
        }

        return Read(withChains, refused, if (refused > 0) "Some nodes in the subscription cannot be used" else null)
    }

    /** Gives every node its own tag: "Node n" when it has no name, duplicates numbered, at most MOST nodes. */
    internal fun tagged(named: List<Pair<JsonObject, String?>>): List<JsonObject> {
        val seen = HashSet<String>()
        return named.take(MOST).mapIndexed { i, (outbound, wanted) ->
            val base = wanted?.trim()?.takeIf { it.isNotEmpty() }?.take(64) ?: "Node ${i + 1}"
            var tag = base
            var n = 2
            // Duplicates get a counter that keeps rising until unused, so ["A", "A", "A 2"]
            // becomes "A", "A 2", "A 2 2".
            while (!seen.add(tag)) tag = "$base ${n++}"
            buildJsonObject {
                outbound.forEach { (name, value) -> put(name, value) }
                put("tag", JsonPrimitive(tag))
            }
        }
    }

    /**
     * A name for a subscription: the server's own filename when it sent one,
     * then the URL fragment, then the host, else "Subscription".
     */
    fun name(url: String, disposition: String?): String {
        val fromHeader = disposition?.let { header ->
            // filename*=UTF-8''x carries UTF-8 percent-encoding on top of the header itself;
            // plain filename= is read verbatim and never decoded.
                val encoded = Regex("""filename\*\s*=\s*(?:UTF-8|utf-8)''([^;]+)""").find(header)
                    ?.groupValues?.get(1)
                    ?.let { runCatching { URLDecoder.decode(it, Charsets.UTF_8.name()) }.getOrNull() }
                // The plain filename is read only when the encoded form is absent or fails to
                // decode.
                val literal = encoded ?: Regex("""filename\s*=\s*"?([^";]+)"?""")
                    .find(header)?.groupValues?.get(1)
                literal?.trim()
                    ?.removeSuffix(".yaml")?.removeSuffix(".yml")?.removeSuffix(".json")?.removeSuffix(".txt")
                    ?.takeIf { it.isNotBlank() }
            }
        val page = url.substringAfter('#', "").takeIf { it.isNotBlank() }?.let {
            runCatching { URLDecoder.decode(it, Charsets.UTF_8.name()) }.getOrNull()
        }
        val host = runCatching { URI(url).host }.getOrNull()
        return (fromHeader ?: page ?: host ?: "Subscription").take(32)
    }

    /** What may ever become a subscription URL, HTTPS to a named host, no credentials carried. */
    fun acceptable(url: String): Boolean {
        val uri = runCatching { URI(url.trim()) }.getOrNull() ?: return false
        // A null scheme compares as not equal; rawUserInfo is null only when the URL carries no
        // user@ part.
        return uri.scheme.equals("https", ignoreCase = true)
            && !uri.host.isNullOrBlank()
            && uri.rawUserInfo == null
    }

    /** The subscription URL a shared link carries, or the link itself. Null when the text carries neither. */
    fun linkOf(text: String): String? {
        val trimmed = text.trim()
        if (acceptable(trimmed)) return trimmed
        // The scheme is lowercased for matching; text without "://" yields an empty scheme and
        // carries nothing.
        val scheme = trimmed.substringBefore("://", missingDelimiterValue = "").lowercase()
        val carried = when (scheme) {
            "hiddify" -> trimmed.substringAfter("://")
                .takeIf { it.startsWith("import/", ignoreCase = true) }
                ?.substring(7)?.substringBefore('#')
            in IMPORT_LINKS -> trimmed.substringAfter('?', "").substringBefore('#')
                .split('&').firstOrNull { it.startsWith("url=", ignoreCase = true) }
                ?.substring(4)?.let { runCatching { URLDecoder.decode(it, Charsets.UTF_8.name()) }.getOrNull() }
            else -> null
        }
        // The carried URL must itself be acceptable, so a wrapped plain-HTTP link is rejected.
        return carried?.trim()?.takeIf(::acceptable)
    }

    private val IMPORT_LINKS = setOf("clash", "clashx", "clash-verge", "mihomo", "stash", "sing-box")

    /** Whether an outbound names a file: any key ending in `_path`, at any depth. */
    private fun namesAFile(element: JsonElement): Boolean = when (element) {
        is JsonObject -> element.any { (name, value) -> name.lowercase().endsWith("_path") || namesAFile(value) }
        is JsonArray -> element.any { namesAFile(it) }
        else -> false
    }

    private fun text(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)?.takeIf { it.isString }?.contentOrNull

    /** A node is usable when its detour names an outbound the list carries, through at most a few hops. */
    private fun chainResolves(
        byTag: Map<String, JsonObject>,
        outbound: JsonObject,
        depth: Int = 0,
    ): Boolean {
        val detour = text(outbound, "detour")?.takeIf { it.isNotBlank() } ?: return true
        if (depth > 8) return false
        // Depth is capped so a cycle such as A to B to A is refused after a few hops instead of
        // recursing forever.
        return chainResolves(byTag, byTag[detour] ?: return false, depth + 1)
    }
}
