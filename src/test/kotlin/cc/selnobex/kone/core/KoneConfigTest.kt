/*
 * Checks that KoneConfig.build turns a source of outbounds into a full config and a node list, and
 * that it refuses sources it cannot use. Besides the outbounds, build takes rules, DNS settings,
 * hosts, name servers and a region. Each test builds its source JSON with source and trojan. It
 * then reads parts of the result back through list, tags and tagged, which follow a key path and
 * pull out tag strings. The failing cases expect a ConsoleException that carries
 * ConsoleFailure.ConfigInvalid.
 */
package cc.selnobex.kone.core

import cc.selnobex.kone.console.ConsoleException
import cc.selnobex.kone.console.ConsoleFailure
import cc.selnobex.kone.shared.Host
import cc.selnobex.kone.shared.NameServer
import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.shared.Rules
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlin.test.Test
import kotlin.test.assertContains
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertTrue

class KoneConfigTest {
    /**
     * Passed to every build call. No assertion here reads back anything derived from it.
     */
    private val api = CoreApi(9090, "secret")
    private fun json(text: String) = Json.parseToJsonElement(text).jsonObject
    /**
     * Joins the raw outbound texts with commas inside {"outbounds":[...]}. With no arguments it
     * yields an empty outbounds array.
     */
    private fun source(vararg outbounds: String) = json("""{"outbounds":[${outbounds.joinToString(",")}]}""")
    /**
     * Builds a minimal trojan outbound text. extra is pasted in before the closing brace, so it
     * must begin with a comma, as in ,"detour":"relay".
     */
    private fun trojan(tag: String, extra: String = "") =
        """{"type":"trojan","tag":"$tag","server":"t.example.com","server_port":443,"password":"p"$extra}"""
    /**
     * Follows path one object key at a time, for example route then rules, and returns the array
     * found there as objects. A missing key throws at !! and so fails the test.
     */
    private fun JsonElement.list(vararg path: String) =
        path.fold(this) { at, key -> at.jsonObject[key]!! }.jsonArray.map { it.jsonObject }
    private fun List<JsonObject>.tags() = map { it["tag"]!!.jsonPrimitive.content }
    /**
     * single fails the lookup when no object, or more than one, carries the tag.
     */
    private fun List<JsonObject>.tagged(tag: String) = single { it["tag"]!!.jsonPrimitive.content == tag }

    @Test
    fun `a source with nodes, rules, DNS settings and a region builds its config`() {
        // The source holds three trojan nodes, a socks relay and a direct outbound. Tokyo 2 chains
        // through relay. The third trojan is tagged proxy, the same tag the built selector takes.
        val built = KoneConfig.build(
            source(trojan("Tokyo 1"), trojan("Tokyo 2", ""","detour":"relay""""), trojan("proxy"),
                """{"type":"socks","tag":"relay","server":"r.example.com","server_port":1080}""",
                """{"type":"direct","tag":"direct"}"""),
            rules = "rules", api = api, selected = "Tokyo 2",
            routes = listOf(
                Rule("suffix", "example.jp", Rules.through("JP")!!),
                Rule("suffix", "example.de", Rules.through("DE")!!),
                Rule("cidr", "198.51.100.0/24", "direct"),
                Rule("set", "geosite-netflix", "block"),
                Rule("app", "com.example.app", "proxy"),
            ),
            remoteDns = "https://dns.example.net:8443/resolve", directDns = "192.0.2.53",
            hosts = listOf(Host("NAS.example.com", "192.0.2.10")),
            nameServers = listOf(NameServer("corp.example.com", "192.0.2.1")),
            region = "global",
        )
        // The node tagged proxy is renamed proxy-2, so it no longer clashes with the selector.
        // Neither relay nor direct is listed as a node.
        assertEquals(listOf("Tokyo 1", "Tokyo 2", "proxy-2"), built.nodes.map { it.tag })
        // The test expects JP for both Tokyo nodes and null for proxy-2.
        assertEquals(listOf("JP", "JP", null), built.nodes.map { it.country })

        val config = built.config
        val outbounds = config.list("outbounds")
        // The hop a chain runs through is carried but not offered; DE has no nodes, so no via-DE.
        assertEquals(listOf("proxy", "auto", "via-JP", "Tokyo 1", "Tokyo 2", "proxy-2", "relay", "direct"), outbounds.tags())
        // The proxy selector comes first. It offers auto and the three nodes, but not via-JP,
        // relay or direct, and its default is the selected Tokyo 2.
        assertEquals(json("""{"type":"selector","tag":"proxy","outbounds":["auto","Tokyo 1","Tokyo 2","proxy-2"],"default":"Tokyo 2"}"""),
            outbounds[0])
        // via-JP groups exactly the nodes whose country is JP.
        assertEquals(listOf("Tokyo 1", "Tokyo 2"), outbounds.tagged("via-JP")["outbounds"]!!.jsonArray.map { it.jsonPrimitive.content })

        // Only membership is checked here, not order. A rule through JP points to via-JP, while
        // the DE rule falls back to proxy. block becomes a reject action, and the host entry
        // becomes a resolve rule with its name lowercased.
        val routes = config.list("route", "rules")
        for (rule in listOf(
            """{"domain_suffix":["example.jp"],"clash_mode":"Rule","outbound":"via-JP"}""",
            """{"domain_suffix":["example.de"],"clash_mode":"Rule","outbound":"proxy"}""",
            """{"ip_cidr":["198.51.100.0/24"],"outbound":"direct"}""",
            """{"rule_set":["geosite-netflix"],"action":"reject"}""",
            """{"domain":["nas.example.com"],"action":"resolve"}""",
        )) assertContains(routes, json(rule))
        // The first two rules sniff and then hijack DNS, so they run ahead of every user rule.
        assertEquals(listOf("sniff", "hijack-dns"), routes.take(2).map { it["action"]!!.jsonPrimitive.content })
        // Android's app rule is no Windows rule; without the China region no China split.
        assertTrue(routes.none { "package_name" in it || "geosite-cn" in it["rule_set"].toString() })
        // Only the set named by a route is declared. It is a local binary file under the rules
        // directory passed to build, with the .srs suffix.
        assertEquals(listOf(json("""{"type":"local","tag":"geosite-netflix","format":"binary","path":"rules/sets/geosite-netflix.srs"}""")),
            config.list("route", "rule_set"))

        val dns = config["dns"]!!.jsonObject
        val servers = dns.list("servers")
        // local-dns comes from directDns and proxy-dns from remoteDns. A copy of proxy-dns follows
        // for each country group, then own-dns-N for each name server.
        assertEquals(listOf("local-dns", "proxy-dns", "proxy-dns-JP", "own-dns-1"), servers.tags())
        assertEquals(json("""{"type":"udp","tag":"local-dns","server":"192.0.2.53"}"""), servers[0])
        // The https URL is split into host, port 8443 and path /resolve. proxy-dns goes through
        // proxy and resolves its own host name with local-dns.
        assertEquals(json("""{"type":"https","tag":"proxy-dns","server":"dns.example.net","detour":"proxy",
            "server_port":8443,"path":"/resolve","domain_resolver":"local-dns"}"""), servers[1])
        // The JP copy of the remote server goes through the JP group.
        assertEquals(JsonObject(servers[1] + mapOf("tag" to JsonPrimitive("proxy-dns-JP"), "detour" to JsonPrimitive("via-JP"))), servers[2])
        assertEquals(json("""{"type":"udp","tag":"own-dns-1","server":"192.0.2.1"}"""), servers[3])
        val dnsRules = dns.list("rules")
        // The host entry becomes a predefined A answer for the lowercased name with a trailing
        // dot. The name server's domain goes to own-dns-1. The JP rule uses proxy-dns-JP, while DE
        // falls back to proxy-dns.
        for (rule in listOf(
            """{"domain":["nas.example.com"],"query_type":["A"],"action":"predefined","answer":["nas.example.com. IN A 192.0.2.10"]}""",
            """{"domain_suffix":["corp.example.com"],"server":"own-dns-1"}""",
            """{"domain_suffix":["example.jp"],"clash_mode":"Rule","server":"proxy-dns-JP"}""",
            """{"domain_suffix":["example.de"],"clash_mode":"Rule","server":"proxy-dns"}""",
        )) assertContains(dnsRules, json(rule))
        // Queries that match no DNS rule go to proxy-dns.
        assertEquals("proxy-dns", dns["final"]!!.jsonPrimitive.content)
    }

    @Test
    fun `the China region splits Chinese sites direct`() {
        // No region is passed here, yet the China sets appear, so build's default region gives the
        // China split. blockAds adds KoneConfig.ADS_RULE_SET after those sets.
        val config = KoneConfig.build(source(trojan("A")), "rules", api, blockAds = true).config
        assertEquals(listOf("geosite-cn", "geoip-cn", KoneConfig.ADS_RULE_SET), config.list("route", "rule_set").tags())
        // Chinese sites and addresses go direct in Rule mode. Only the site set steers DNS to
        // local-dns.
        assertContains(config.list("route", "rules"),
            json("""{"clash_mode":"Rule","rule_set":["geosite-cn","geoip-cn"],"outbound":"direct"}"""))
        assertContains(config.list("dns", "rules"), json("""{"rule_set":["geosite-cn"],"server":"local-dns"}"""))
        // One node: no auto group, and the node is the default.
        assertEquals(listOf("proxy", "A", "direct"), config.list("outbounds").tags())
    }

    @Test
    fun `a source without usable nodes or with a broken chain is refused`() {
        // The refused sources are: only a direct outbound; a detour to a missing tag; two nodes
        // chaining into each other; and an object with no outbounds key at all.
        for (bad in listOf(
            source("""{"type":"direct","tag":"direct"}"""),
            source(trojan("A", ""","detour":"missing"""")),
            source(trojan("A", ""","detour":"B""""), trojan("B", ""","detour":"A"""")),
            json("{}"),
        )) {
            // The source text is the assertion message, so a failure names which case was let
            // through.
            val failure = assertFailsWith<ConsoleException>(bad.toString()) { KoneConfig.build(bad, "rules", api) }
            assertEquals(ConsoleFailure.ConfigInvalid, failure.failure)
        }
    }
}
