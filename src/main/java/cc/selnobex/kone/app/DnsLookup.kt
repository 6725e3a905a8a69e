package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.Dns
import cc.selnobex.kone.core.DnsReply
import cc.selnobex.kone.core.DnsWire
import cc.selnobex.kone.core.KoneConfig
import cc.selnobex.kone.core.UserRules
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Check
import cc.selnobex.kone.shared.FakeIp
import cc.selnobex.kone.shared.Outcome
import cc.selnobex.kone.shared.Region
import java.io.IOException
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.UnknownHostException
import java.net.http.HttpClient
import java.time.Duration
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Looks up one name along every path KOne knows and says how each answered,
 * in the same words the Testing screen uses for its checks.
 */
object DnsLookup {

    /** Detail of a check whose server refused the name. */
    const val REFUSED = "Refused"
    /** Detail of a check whose server says the name does not exist. */
    const val NO_NAME = "No such name"

    /**
     * Reduces what was typed (a URL, host:port, user@host) to a bare host
     * name, or null when what is left is not one.
     */
    fun clean(input: String): String? {
        val name = input.trim().lowercase()
            .substringAfter("://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('@')
            .let { if (it.startsWith('[')) it else it.substringBefore(':') }
            .trimEnd('.')
        // 253 is the longest a DNS name can be in text form.
        return name.takeIf { it.length <= 253 && KoneConfig.isSite(it) }
    }

    /** Whether a refusal rule of the provider's config matches [name] by domain or domain suffix. */
    fun refused(name: String, source: JsonObject?): Boolean {
        if (source == null) return false
        return KoneConfig.refusals(source).any { rule ->
            fun names(field: String): List<String> =
                ((rule[field] as? JsonArray) ?: emptyList())
                    .mapNotNull { (it as? JsonPrimitive)?.content?.lowercase() }
            // A suffix with a leading dot matches subdomains only. Without the dot it matches the
            // name itself too. Example: "example.com" matches "a.example.com" but not
            // "badexample.com".
            names("domain").any { it == name } ||
                names("domain_suffix").any { suffix ->
                    if (suffix.startsWith('.')) name.endsWith(suffix)
                    else name == suffix || name.endsWith(".$suffix")
                }
        }
    }

    /** The name asked as apps see it, through the system resolver. */
    fun system(name: String): Check =
        timed(tr("Apps")) {
            val found = InetAddress.getAllByName(name).map {
                if (it is Inet6Address) "AAAA " + UserRules.compressed(it.address) else "A " + it.hostAddress
            }
            DnsReply(0, found)
        }

    /** The name asked through KOne's own DNS; AAAA only when IPv6 is on and the A query succeeded. */
    fun core(api: ClashApi, name: String, ipv6: Boolean): Check =
        timed("KOne") {
            val a = api.dnsQuery(name, "A")
                ?: throw IOException(tr("KOne's DNS did not answer"))
            // The AAAA query is skipped when the A query failed. The reply code always comes from
            // the A query.
            val aaaa = if (ipv6 && a.code == 0) api.dnsQuery(name, "AAAA") else null
            // Only AAAA records are taken from the second reply, so CNAMEs already in the first
            // are not repeated.
            DnsReply(a.code, a.answers + (aaaa?.answers?.filter { it.startsWith("AAAA") } ?: emptyList()))
        }

    /** The name asked over plain UDP of a direct server. */
    fun direct(server: String, name: String): Check =
        timed("Direct") { DnsWire.udp(server, name, 1) }

    /** The name asked over DoH, through the local proxy port when [viaPort] is given. */
    fun remote(url: String, name: String, viaPort: Int?): Check =
        timed(tr("Remote")) {
            val http = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(5))
                .proxy(viaPort?.let { ProxySelector.of(InetSocketAddress("127.0.0.1", it)) } ?: HttpClient.Builder.NO_PROXY)
                .build()
            DnsWire.https(http, url, name, 1)
        }

    /** A full DoH URL as typed, or the DoH endpoint of a known remote server. */
    fun remoteUrl(choice: String): String =
        if (choice.startsWith("https://")) choice else "https://${Dns.REMOTE[choice] ?: "1.1.1.1"}/dns-query"

    /**
     * A known key maps to its server; any other text is used as typed, and empty text falls back
     * to the region default.
     */
    fun directServer(choice: String, region: String = "china"): String =
        Dns.DIRECT[choice] ?: choice.ifEmpty { Region.directDefault(region) }

    fun verdict(checks: List<Check>, refused: Boolean, ipv6: Boolean): String {
        // A name the provider refuses is never looked up, so the answers say nothing.
        if (refused) return tr("Your provider blocks this name, so nothing looks it up")
        // Details are matched against the untranslated constants that describe and timed store.
        val words = checks.map { it.detail }
        if (REFUSED in words) return tr("A rule in KOne refuses this name")
        // Nothing answered is news about the connection, not about the name.
        if (checks.all { it.outcome == Outcome.Fail }) return tr(
            if (words.all { it == NO_NAME }) "No such name: check the spelling"
            else "Nothing answers: check the connection and the DNS servers in Settings",
        )
        if (NO_NAME in words) return tr("Some servers say the name does not exist: one of them may be filtered")
        if (checks.any { it.outcome == Outcome.Fail }) return tr(
            "Some servers do not answer: the others are enough while they work",
        )
        // With IPv6 off, an IPv6 address from the system resolver is not a disagreement.
        if (!ipv6 && checks.any {
                // Titles are compared translated, because system stores its title through tr.
                it.title == tr("Apps") &&
                    it.detail.substringBefore(" · ").split(", ").any { address -> ':' in address }
            }) return tr("IPv6 is off in KOne, so only IPv4 addresses are used")

        // Fake IP hands out stand-in addresses, which are expected to differ from the real ones.
        val stub = checks.any { it.title in setOf(tr("Apps"), "KOne") && addressesOf(it).any(FakeIp::isFake) }
        return when {
            stub -> tr("KOne answers with a stand-in address (Fake IP is on); the node looks up the real one")
            disagree(checks) -> tr("Servers give different addresses; sites often answer by region, and KOne uses its own answer")
            else -> tr("The name resolves normally")
        }
    }

    /** The addresses a passed check shows, without the timing. */
    private fun addressesOf(check: Check): List<String> =
        if (check.outcome == Outcome.Pass) check.detail.substringBefore(" · ").split(", ").map { it.substringBefore(' ') } else emptyList()

    // Two passed checks whose IPv4 addresses share nothing disagree.
    private fun disagree(checks: List<Check>): Boolean {
        val sets = checks.filter { it.outcome == Outcome.Pass }
            .map { check ->
                check.detail.substringBefore(" · ").split(", ").map { it.substringBefore(' ') }.filter { it.contains('.') }.toSet()
            }
        return sets.size >= 2 && sets.any { set -> sets.any { other -> set.intersect(other).isEmpty() } }
    }

    /** Runs one lookup, timing it and turning a failure into a failed check. */
    private fun timed(title: String, ask: () -> DnsReply): Check {
        val started = System.nanoTime()
        // The return inside getOrElse leaves timed itself, so a failed check carries no time.
        val reply = runCatching { ask() }.getOrElse { failure ->
            return Check(title, Outcome.Fail, if (failure is UnknownHostException) NO_NAME else tr("No answer"))
        }
        // Example: 42_000_000 ns elapsed gives 42 ms.
        val millis = (System.nanoTime() - started) / 1_000_000
        return describe(title, reply, millis)
    }

    /** One reply in the Testing screen's words: up to three addresses and the time taken. */
    fun describe(title: String, reply: DnsReply, millis: Long): Check {
        // Answers are "TYPE data" strings. CNAME targets are not addresses, so they are dropped
        // before counting.
        val addresses = reply.answers.filter { !it.startsWith("CNAME") }.map { it.substringAfter(' ') }.distinct()
        return when {
            // DNS response codes: 5 is REFUSED, 3 is NXDOMAIN, 0 is success.
            reply.code == 5 -> Check(title, Outcome.Fail, REFUSED)
            reply.code == 3 -> Check(title, Outcome.Fail, NO_NAME)
            reply.code != 0 -> Check(title, Outcome.Fail, tr("Server error {0}", reply.code))
            addresses.isEmpty() -> Check(title, Outcome.Warn, tr("No address · {0} ms", millis))
            else -> Check(
                title,
                Outcome.Pass,
                addresses.take(3).joinToString(", ") +
                    (if (addresses.size > 3) " +${addresses.size - 3}" else "") + " · " + millis + " ms",
            )
        }
    }
}
