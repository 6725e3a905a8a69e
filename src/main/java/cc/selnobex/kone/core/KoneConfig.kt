package cc.selnobex.kone.core

import cc.selnobex.kone.console.ConsoleException
import cc.selnobex.kone.console.ConsoleFailure
import cc.selnobex.kone.shared.Countries
import cc.selnobex.kone.shared.FakeIp
import cc.selnobex.kone.shared.Host
import cc.selnobex.kone.shared.Hosts
import cc.selnobex.kone.shared.NameServer
import cc.selnobex.kone.shared.NameServers
import cc.selnobex.kone.shared.Names
import cc.selnobex.kone.shared.Region
import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.shared.Rules
import cc.selnobex.kone.shared.SubscriptionContent

import java.util.Locale

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.add
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Turns a subscription into the sing-box configuration KOne runs.
 *
 * DNS and route rules follow `clash_mode`: Global sends everything through the
 * proxy, Direct sends everything direct, and Rule applies the rules in order.
 * The `clash_mode` overrides come before the private-address and China rules.
 */
object KoneConfig {

    const val PROXY_TAG = "proxy"
    const val AUTO_TAG = "auto"
    val PROXY_TYPES = SubscriptionContent.PROXY_TYPES
    val RESERVED = setOf(
        "proxy", "auto", "direct", "block", "dns", "local-dns", "proxy-dns", "fake-dns", "tun-in", "mixed-in",
    )
    val MODES = listOf("Rule", "Global", "Direct")
    const val ADS_RULE_SET = "geosite-category-ads-all"

    /** The only keys a subscription reject rule may have to be carried over. */
    private val REFUSAL_KEYS = setOf("action", "domain", "domain_suffix")

    /** A built config plus the nodes it carries. */
    class Built(val config: JsonObject, val nodes: List<SourceNode>)

    /**
     * @param source the parsed subscription.
     * @param rules directory holding the `.srs` rule-sets.
     * @param api the control API: its loopback port and secret.
     * @param selected node `tag` to start on; null or unknown falls back to Auto/first.
     * @param tun whether to describe a TUN inbound.
     * @param mode initial Clash mode; an unknown one falls back to Rule.
     * @param bypass programs that go direct.
     * @param mixed localhost mixed (HTTP+SOCKS) proxy port, or 0 for none.
     * @param direct sites that go direct.
     * @param proxied sites that go through the proxy in Rule mode.
     * @param routes the user's routing rules, in order, or empty.
     * @param blockAds reject the [ADS_RULE_SET] rule-set in route and dns.
     * @param remoteDns the remote resolver, as [Dns.remote] takes it.
     * @param directDns the local resolver, as [Dns.direct] takes it.
     * @param ipv6 passed to [Dns.strategy].
     * @param hosts user hosts entries ([Hosts]).
     * @param nameServers user DNS records ([NameServers]).
     * @param unmatchedDirect in Rule mode, send traffic no rule names direct.
     * @param region see [Region]: decides whether the China split applies.
     * @param fakeIp add the [FakeIp] server and rules.
     */
    fun build(
        source: JsonObject,
        rules: String,
        api: CoreApi,
        selected: String? = null,
        tun: Boolean = true,
        mode: String = "Rule",
        bypass: List<String> = emptyList(),
        mixed: Int = 0,
        direct: List<String> = emptyList(),
        proxied: List<String> = emptyList(),
        routes: List<Rule> = emptyList(),
        blockAds: Boolean = false,
        remoteDns: String = "",
        directDns: String = "",
        ipv6: Boolean = false,
        hosts: List<Host> = emptyList(),
        nameServers: List<NameServer> = emptyList(),
        unmatchedDirect: Boolean = false,
        region: String = "china",
        fakeIp: Boolean = false,
    ): Built {
        // A missing or non-array `outbounds` is invalid. Entries that are not objects are skipped.
        val outbounds = (source["outbounds"] as? JsonArray)?.mapNotNull { it as? JsonObject } ?: throw invalid()

        // Outbounds that reference local files are left out.
        val usable = outbounds.filterNot { it.namesAFile() }
        val proxies = usable.filter { it.text("type") in PROXY_TYPES }
        if (proxies.isEmpty()) throw ConsoleException(ConsoleFailure.ConfigInvalid, "No usable nodes in the configuration")

        // Outbounds reached through `detour` chains are carried along; nodes that
        // some chain runs through are not offered as nodes themselves.
        val named = usable.filter { !it.text("tag").isNullOrBlank() }.associateBy { it.text("tag")!! }
        val reachable = linkedMapOf<String, JsonObject>()
        proxies.forEach { follow(reachable, named, it, 0) }
        // A proxy with a blank tag is never a chain hop, since reachable only has named keys.
        val carried = proxies.filter { it.text("tag") !in reachable.keys }
        // This is reached when every proxy is a hop of some chain. For example, two proxies that
        // detour to each other both end up in reachable.
        if (carried.isEmpty()) throw invalid()

        val taken = mutableSetOf<String>()
        val renames = mutableMapOf<String, String>()
        val nodes = carried.map { source ->
            val original = source.text("tag").orEmpty()
            val chosen = claim(taken, original)
            if (original.isNotBlank()) renames[original] = chosen
            // The country is read from the subscription's tag, not the claimed one.
            SourceNode(tag = chosen, name = original.ifBlank { chosen }, country = Countries.of(original)?.code, type = source.text("type"))
        }

        // Chain outbounds get unique tags too, and every detour follows the renames.
        val carriedJumps = reachable.keys.associateWith { old -> claim(taken, old).also { renames[old] = it } }
        // This pairing by index holds because nodes and kept both map carried in the same order.
        val kept = carried.mapIndexed { i, source -> retag(renames, source, nodes[i].tag) }
        // Hops come out in the order follow first reached them, since reachable is a
        // LinkedHashMap.
        val hopped = reachable.map { (old, hop) -> retag(renames, hop, carriedJumps.getValue(old)) }

        // Auto exists only with two or more nodes. With one node, selecting Auto falls back to
        // that node.
        val auto = nodes.size >= 2
        val start = when {
            auto && selected == AUTO_TAG -> AUTO_TAG
            // selected is compared with the claimed tags, so it must be a post-rename tag.
            selected != null && nodes.any { it.tag == selected } -> selected
            else -> nodes.first().tag
        }

        // Reject rules the subscription shipped.
        val upstream = refusals(source)
        val local = programs(bypass)
        val local_sites = sites(direct)
        val remote_sites = sites(proxied)

        // Countries the user's rules name, each with the tags of its nodes;
        // countries without nodes are left out.
        val committed = UserRules.clean(routes)
        val routed = Rules.countries(committed).mapNotNull { code ->
            nodes.filter { node -> node.country == code }.map { it.tag }
                .takeIf { it.isNotEmpty() }
                ?.let { code to it }
        }
        // targets holds only countries that have nodes. So no country group is named for a country
        // whose group is never built.
        val targets = routed.mapTo(HashSet()) { it.first }

        val hostList = Hosts.clean(hosts)
        val serverList = NameServers.clean(nameServers)

        val built = buildJsonObject {
            putJsonObject("log") {
                put("level", "warn")
                put("timestamp", true)
            }
            putJsonObject("dns") {
                putJsonArray("servers") {
                    val remote = Dns.remote(remoteDns)
                    add(Dns.direct(directDns, region))
                    add(remote)
                    // A copy of the remote server per routed country, reached
                    // through that country's group.
                    for ((region, _) in routed) {
                        // The map on the right wins, so the copy keeps every other field of the
                        // remote server and swaps only tag and detour.
                        add(JsonObject(
                            remote + mapOf(
                                "tag" to JsonPrimitive(Rules.dnsThrough(region)),
                                "detour" to JsonPrimitive(UserRules.viaTag(region)),
                            ),
                        ))
                    }
                    for (server in NameServers.servers(serverList)) add(server)
                }
                putJsonArray("rules") {
                    for (reply in upstream) add(reply)
                    for (rule in Hosts.dnsRules(hostList)) add(rule)
                    for (rule in NameServers.dnsRules(serverList)) add(rule)
                    // Bypassed programs and direct sites resolve locally.
                    if (local.isNotEmpty()) {
                        add(buildJsonObject {
                            putJsonArray("process_name") { for (name in local) add(name) }
                            put("server", "local-dns")
                        })
                    }
                    if (local_sites.isNotEmpty()) {
                        add(buildJsonObject {
                            putJsonArray("domain_suffix") { for (site in local_sites) add(site) }
                            put("server", "local-dns")
                        })
                    }
                    // Proxied sites resolve remotely in Rule mode.
                    if (remote_sites.isNotEmpty()) {
                        add(buildJsonObject {
                            put("clash_mode", "Rule")
                            putJsonArray("domain_suffix") { for (site in remote_sites) add(site) }
                            put("server", "proxy-dns")
                        })
                    }
                    // DNS rules for the user's routes, where a route has one.
                    for (rule in committed) UserRules.dns(rule, targets)?.let { add(it) }
                    // Optional ad/tracking block.
                    if (blockAds) {
                        add(buildJsonObject {
                            putJsonArray("rule_set") { add(ADS_RULE_SET) }
                            put("action", "reject")
                        })
                    }
                    // clash_mode overrides come *before* the China rule.
                    add(buildJsonObject {
                        put("clash_mode", "Direct")
                        put("server", "local-dns")
                    })
                    add(buildJsonObject {
                        put("clash_mode", "Global")
                        put("server", "proxy-dns")
                    })
                    if (Region.china(region)) {
                        // Chinese domains resolve locally.
                        add(buildJsonObject {
                            putJsonArray("rule_set") { add("geosite-cn") }
                            put("server", "local-dns")
                        })
                    }
                    // With unmatched traffic sent direct, its names resolve locally too.
                    if (unmatchedDirect) {
                        // This sits after the geosite-cn rule and before final, so it only catches
                        // Rule-mode names nothing above claimed.
                        add(buildJsonObject {
                            put("clash_mode", "Rule")
                            put("server", "local-dns")
                        })
                    }
                    // final = proxy-dns below covers everything not matched above.
                }
                // final covers Rule mode whenever unmatchedDirect is false.
                put("final", "proxy-dns")
                put("strategy", Dns.strategy(ipv6))
            }
            putJsonArray("inbounds") {
                // A port of zero or below adds no mixed inbound. It only listens on loopback.
                if (mixed > 0) addJsonObject {
                    put("type", "mixed")
                    put("tag", "mixed-in")
                    put("listen", "127.0.0.1")
                    put("listen_port", mixed)
                }
                if (tun) addJsonObject {
                    put("type", "tun")
                    put("tag", "tun-in")
                    put("interface_name", "KOne")
                    putJsonArray("address") {
                        add("172.19.0.1/30")
                        add("fdfe:dcba:9876::1/126")
                    }
                    put("auto_route", true)
                    put("strict_route", true)
                }
            }
            putJsonArray("outbounds") {
                addJsonObject {
                    put("type", "selector")
                    put("tag", PROXY_TAG)
                    putJsonArray("outbounds") {
                        // Auto is listed first in the selector when present.
                        if (auto) add(AUTO_TAG)
                        for (node in nodes) add(node.tag)
                    }
                    put("default", start)
                }
                if (auto) addJsonObject {
                    put("type", "urltest")
                    put("tag", AUTO_TAG)
                    putJsonArray("outbounds") { for (node in nodes) add(node.tag) }
                    put("url", "https://www.gstatic.com/generate_204")
                    put("interval", "10m")
                    put("tolerance", 50)
                }
                // One urltest per country a rule routes to, built from that
                // country's own nodes.
                for ((region, tags) in routed) addJsonObject {
                    put("type", "urltest")
                    put("tag", UserRules.viaTag(region))
                    putJsonArray("outbounds") { for (tag in tags) add(tag) }
                    put("url", "https://www.gstatic.com/generate_204")
                    put("interval", "10m")
                    put("tolerance", 50)
                }
                // The nodes, then the outbounds their detour chains run through.
                for (source in kept) add(source)
                for (hop in hopped) add(hop)
                addJsonObject {
                    put("type", "direct")
                    put("tag", "direct")
                }
            }
            putJsonObject("route") {
                putJsonArray("rules") {
                    // Sniffing comes first so the domain rules below can match connections made by
                    // IP.
                    addJsonObject { put("action", "sniff") }
                    addJsonObject {
                        // DNS traffic is answered by the dns section above instead of being
                        // routed.
                        put("protocol", "dns")
                        put("action", "hijack-dns")
                    }
                    // The subscription's refusals apply to connections too.
                    for (reply in upstream) add(reply)
                    // The core's own connections go direct.
                    if (tun) addJsonObject {
                        putJsonArray("process_name") { add("sing-box.exe") }
                        put("outbound", "direct")
                    }
                    if (hostList.isNotEmpty()) add(Hosts.resolveRule(hostList))
                    if (local.isNotEmpty()) addJsonObject {
                        putJsonArray("process_name") { for (name in local) add(name) }
                        put("outbound", "direct")
                    }
                    if (local_sites.isNotEmpty()) addJsonObject {
                        putJsonArray("domain_suffix") { for (site in local_sites) add(site) }
                        put("outbound", "direct")
                    }
                    if (remote_sites.isNotEmpty()) addJsonObject {
                        put("clash_mode", "Rule")
                        putJsonArray("domain_suffix") { for (site in remote_sites) add(site) }
                        put("outbound", "proxy")
                    }
                    // The user's rules, before the Direct and Global overrides.
                    for (rule in committed) add(UserRules.route(rule, targets))
                    // Optional ad/tracking block, ahead of the mode overrides.
                    if (blockAds) addJsonObject {
                        putJsonArray("rule_set") { add(ADS_RULE_SET) }
                        put("action", "reject")
                    }
                    // Direct and Global modes override the rules below.
                    addJsonObject {
                        put("clash_mode", "Direct")
                        put("outbound", "direct")
                    }
                    addJsonObject {
                        put("clash_mode", "Global")
                        put("outbound", "proxy")
                    }
                    // Private addresses go direct.
                    addJsonObject {
                        put("ip_is_private", true)
                        put("outbound", "direct")
                    }
                    // Chinese sites and addresses go direct in Rule mode.
                    if (Region.china(region)) {
                        addJsonObject {
                            put("clash_mode", "Rule")
                            putJsonArray("rule_set") {
                                add("geosite-cn")
                                add("geoip-cn")
                            }
                            put("outbound", "direct")
                        }
                    }
                    // Whatever nothing above matched, in Rule mode.
                    addJsonObject {
                        put("clash_mode", "Rule")
                        put("outbound", if (unmatchedDirect) "direct" else "proxy")
                    }
                }
                putJsonArray("rule_set") {
                    // Remote sets download through the proxy and resolve their
                    // host with the local DNS server.
                    fun remote(tag: String, repo: String) = buildJsonObject {
                        put("type", "remote")
                        put("tag", tag)
                        put("format", "binary")
                        put("url", "https://raw.githubusercontent.com/SagerNet/$repo/rule-set/$tag.srs")
                        // The `.srs` under [rules] is used until the download succeeds.
                        put("initial_path", "$rules/$tag.srs")
                        putJsonObject("http_client") {
                            put("detour", PROXY_TAG)
                            put("domain_resolver", "local-dns")
                        }
                    }
                    // Remote sets are declared exactly when a rule above names them: the China
                    // pair with the region, the ad set with blockAds.
                    val remoteSets =
                        (if (Region.china(region)) listOf("geosite-cn" to "sing-geosite", "geoip-cn" to "sing-geoip") else emptyList()) +
                            (if (blockAds) listOf(ADS_RULE_SET to "sing-geosite") else emptyList())
                    for ((tag, repo) in remoteSets) add(remote(tag, repo))
                    // The rule-sets the user's rules name, read from local files.
                    for (set in UserRules.sets(committed)) addJsonObject {
                        put("type", "local")
                        put("tag", set)
                        put("format", "binary")
                        put("path", "$rules/sets/$set.srs")
                    }
                }
                put("auto_detect_interface", true)
                put("find_process", true)
                put("default_domain_resolver", "local-dns")
                put("final", PROXY_TAG)
            }
            putJsonObject("experimental") {
                putJsonObject("clash_api") {
                    put("external_controller", "127.0.0.1:${api.port}")
                    put("secret", api.secret)
                    // An unknown mode falls back to Rule.
                    put("default_mode", if (mode in MODES) mode else "Rule")
                }
            }
        }
        // FakeIp is applied to the finished config, so FakeIp.rules sees the full DNS rule list.
        return Built(if (fakeIp) withFakeIp(built, ipv6) else built, nodes)
    }

    /** Adds the [FakeIp] server and rules to a built config's DNS section. */
    private fun withFakeIp(config: JsonObject, ipv6: Boolean): JsonObject {
        // These casts hold because build always writes dns with servers and rules arrays.
        val dns = config["dns"] as JsonObject
        val existing = (dns["rules"] as JsonArray).map { it as JsonObject }
        // The fake-IP server is appended after all other servers.
        val servers = (dns["servers"] as JsonArray) + FakeIp.server(ipv6)
        val edited = JsonObject(dns + mapOf(
            "rules" to JsonArray(FakeIp.rules(existing, ipv6)),
            "servers" to JsonArray(servers),
        ))
        return JsonObject(config + ("dns" to edited))
    }

    /** Node tags grouped by country; nodes without a country are left out. */
    fun countries(nodes: List<SourceNode>): Map<String, List<String>> =
        nodes.filter { it.country != null }.groupBy({ it.country!! }, { it.tag })

    /** The program list as the rules receive it -- see [Names]. */
    fun programs(names: List<String>) = Names.programs(names)

    /** The site list as the rules receive it -- see [Names]. */
    fun sites(names: List<String>) = Names.sites(names)

    /** The site entry [text] gives, if any -- see [Names]. */
    fun site(text: String) = Names.site(text)

    /** Does [text] produce a site entry? */
    fun isSite(text: String) = Names.isSite(text)

    /** Does [text] produce a program entry? */
    fun isProgram(text: String) = Names.isProgram(text)

    /**
     * The subscription's reject rules, cut down to their `domain` and
     * `domain_suffix` names. A rule with any other key is dropped whole, and so
     * is one left with no names.
     */
    fun refusals(source: JsonObject): List<JsonObject> {
        // A missing or malformed route or rules section gives no refusals.
        val rules = (source["route"] as? JsonObject)?.get("rules") as? JsonArray ?: return emptyList()
        return rules.mapNotNull { it as? JsonObject }.mapNotNull { rule ->
            if (rule.text("action") != "reject") return@mapNotNull null
            // A reject rule with an extra condition is dropped, not stripped. Stripping it would
            // leave a broader rule that rejects more than the subscription asked.
            if (rule.keys.any { it !in REFUSAL_KEYS }) return@mapNotNull null
            val carried = buildJsonObject {
                for (field in listOf("domain", "domain_suffix")) {
                    // Non-string entries are dropped, and the rest are trimmed with empties
                    // removed. For example, ["a.com", " ", 5] becomes ["a.com"].
                    val names = (rule[field] as? JsonArray)?.mapNotNull {
                        (it as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content?.trim()
                    }.orEmpty().filter(String::isNotEmpty)
                    if (names.isNotEmpty()) put(field, buildJsonArray { for (name in names) add(JsonPrimitive(name)) })
                }
            }
            // The action is put back after the names, so the result always rejects.
            if (carried.isEmpty()) null else JsonObject(carried + ("action" to JsonPrimitive("reject")))
        }
    }

    private fun invalid() = ConsoleException(ConsoleFailure.ConfigInvalid)

    /**
     * Null for a missing key and for non-string values such as numbers.
     */
    private fun JsonObject.text(key: String) = (this[key] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.contentOrNull

    /**
     * Gathers, transitively, the outbounds a node's `detour` chain names. A name
     * that resolves to nothing, a target that is neither a proxy nor `direct`,
     * or a chain deeper than the bound makes the config invalid.
     */
    private fun follow(
        gathered: LinkedHashMap<String, JsonObject>,
        named: Map<String, JsonObject>,
        outbound: JsonObject,
        depth: Int,
    ) {
        val via = outbound.text("detour")?.takeIf(String::isNotBlank) ?: return
        // The check runs before the gathered check, so depth counts hops behind the node: a node
        // may sit behind up to nine hops, and a tenth detour throws.
        if (depth > 8) throw invalid()
        // A hop already gathered stops the walk, so cycles and hops shared by several nodes end
        // here. A→B→A gathers both, which leaves no node to offer and fails at the carried check.
        if (via in gathered) return
        val target = named[via] ?: throw invalid()
        // Besides proxies, a chain may only end at a `direct` outbound.
        if (target.text("type") !in PROXY_TYPES && target.text("type") != "direct") throw invalid()
        gathered[via] = target
        follow(gathered, named, target, depth + 1)
    }

    /** Claims a unique tag based on [wanted], avoiding reserved and group tags. */
    private fun claim(taken: MutableSet<String>, wanted: String): String {
        // Blank tags share the base "node", giving "node", "node-2" and so on.
        val base = wanted.ifBlank { "node" }
        var candidate = base
        var index = 2
        // Besides taken and RESERVED, a name UserRules.viaOf reads as a country group tag is
        // skipped too. For example, "proxy" becomes "proxy-2", then "proxy-3" if that is taken.
        while (candidate in taken || candidate in RESERVED || UserRules.viaOf(candidate) != null) {
            candidate = "$base-${index++}"
        }
        taken += candidate
        return candidate
    }

    /**
     * The right-hand map wins, so the tag is replaced. A detour that was never renamed is kept as
     * written.
     */
    private fun retag(renames: Map<String, String>, source: JsonObject, tag: String) = JsonObject(
        source + mapOf("tag" to JsonPrimitive(tag)) +
            source.text("detour")?.let { mapOf("detour" to JsonPrimitive(renames[it] ?: it)) }.orEmpty(),
    )

    /** Whether any key anywhere inside this element ends in `_path`. */
    private fun JsonElement.namesAFile(): Boolean = when (this) {
        is JsonObject -> entries.any { (key, value) -> key.lowercase(Locale.ROOT).endsWith("_path") || value.namesAFile() }
        is JsonArray -> any { it.namesAFile() }
        else -> false
    }

}

/**
 * Lets a plain String go into a JSON array by wrapping it as a JsonPrimitive.
 */
internal fun JsonArrayBuilder.add(value: String) = add(JsonPrimitive(value))
