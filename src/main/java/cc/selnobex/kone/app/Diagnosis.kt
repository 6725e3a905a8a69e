package cc.selnobex.kone.app

import cc.selnobex.kone.core.Reach
import cc.selnobex.kone.core.ReachCheck
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Check
import cc.selnobex.kone.shared.Checks
import cc.selnobex.kone.shared.Outcome
import cc.selnobex.kone.shared.Region

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ProxySelector
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull

/** Network checks, and the advice that follows from their results. */
@Suppress("ConstPropertyName")
object Diagnosis {
    /** Sites probed by default. */
    val SITES = listOf(
        "Google" to "https://www.gstatic.com/generate_204",
        "GitHub" to "https://github.com",
        "YouTube" to "https://www.youtube.com",
        "Baidu" to "https://www.baidu.com",
    )

    /** Names resolved to check DNS: one domestic, one abroad. */
    val NAMES = listOf("www.qq.com", "www.google.com")

    val GLOBAL_SITES = Region.checkSites("global")

    /**
     * It stays untranslated because network() stores it as the detail and advice() matches the
     * detail against it.
     */
    const val SIGN_IN = "Wants you to sign in"
    const val CLOCK = "Clock"

    /** The sites checked for a region. */
    fun sitesFor(region: String) = Region.checkSites(region)

    /** The names resolved for a region. */
    fun namesFor(region: String): List<String> = Region.checkNames(region)

    /** Can the names come back as IPs at all? */
    suspend fun names(names: List<String> = NAMES): Check = coroutineScope {
        val answered = names.map {
            async(Dispatchers.IO) {
                // A name that gets no answer within 5 s yields null, and `== true` turns that into
                // false, so it counts as unresolved.
                withTimeoutOrNull(5000) {
                    // A lookup that throws, such as for an unknown host, also counts as unresolved
                    // rather than failing the whole check.
                    runCatching { InetAddress.getAllByName(it).isNotEmpty() }.getOrDefault(false)
                } == true
            }
        }.awaitAll()
        // awaitAll keeps the order of names, so answered[i] belongs to names[i], which the Warn
        // detail relies on.
        val resolved = answered.count { it }
        when {
            // An empty list passes, since 0 resolved equals its size of 0.
            resolved == names.size -> Check("DNS", Outcome.Pass, tr("Names resolve at home and abroad"))
            resolved == 0 -> Check("DNS", Outcome.Fail, tr("No name resolves"))
            // List the names that did not resolve.
            else -> Check("DNS", Outcome.Warn, "Not resolved: " + names.filterIndexed { i, _ -> !answered[i] }.joinToString())
        }
    }

    /** A HEAD to each site, through the local proxy on [viaPort], or
     * directly when it is null. */
    suspend fun sites(viaPort: Int?, sites: List<Pair<String, String>> = SITES): List<Check> = coroutineScope {
        // One client serves every site. With redirects off, a 3xx counts as an answer and only the
        // first hop is timed.
        val client = HttpClient.newBuilder()
            .connectTimeout(java.time.Duration.ofSeconds(6))
            .followRedirects(HttpClient.Redirect.NEVER)
            .apply { if (viaPort != null) proxy(ProxySelector.of(InetSocketAddress("127.0.0.1", viaPort))) }
            .build()
        sites.map { (name, url) ->
            async(Dispatchers.IO) {
                val started = System.nanoTime()
                // Any exception, including connect (6 s) or request (8 s) timeouts, counts as no
                // answer.
                val answered = runCatching {
                    val request = HttpRequest.newBuilder(URI(url))
                        .timeout(java.time.Duration.ofSeconds(8))
                        .method("HEAD", HttpRequest.BodyPublishers.noBody())
                        .build()
                    // Any answer at all is alive: some answer 200, some 204.
                    client.send(request, HttpResponse.BodyHandlers.discarding()).statusCode() in 100..599
                }.getOrDefault(false)
                val ms = (System.nanoTime() - started) / 1_000_000
                when {
                    !answered -> Check(name, Outcome.Fail, tr("No answer"))
                    // The time covers connecting and the reply: 3000 ms or more warns, and 2999 ms
                    // passes.
                    ms >= 3000 -> Check(name, Outcome.Warn, "$ms ms")
                    else -> Check(name, Outcome.Pass, "$ms ms")
                }
            }
        }.awaitAll()
    }

    /** The fix that belongs to the first failure, or null when there is none. */
    fun advice(checks: List<Check>): String? {
        // A failure among these titles wins over any earlier failure, whatever order the checks
        // come in.
        val basic = checks.firstOrNull {
            it.outcome == Outcome.Fail && it.title in setOf(
                tr("Network"), CLOCK, tr("Key"), tr("Service"),
            )
        }
        val others = checks.firstOrNull { it.title == "Others" && it.outcome == Outcome.Warn }
        // Other proxy tools are blamed only when no basic failure explains the trouble.
        if (basic == null && others != null) {
            return tr("Turn off {0} while KOne is on: they can take traffic before it", others.detail)
        }
        val failed = basic ?: checks.firstOrNull { it.outcome == Outcome.Fail } ?: return null
        // Only checks titled after a known site count here, so Node or DNS results never make
        // "nothing answers".
        val sites = checks.filter { it.title in (SITES + GLOBAL_SITES).map { s -> s.first } }
        return when {
            failed.title == tr("Network") && failed.detail == SIGN_IN ->
                tr("Sign in to this network: Sign in on the dashboard opens its page")
            failed.title == tr("Network") ->
                tr("This computer is offline: check Wi-Fi or the cable")
            failed.title == CLOCK ->
                tr("Windows' clock is {0}: turn on Set time automatically (Settings → Time & language), then connect again", failed.detail)
            failed.title == tr("Key") ->
                tr("Enter a key, or wait for the console to send nodes")
            failed.title == tr("Service") ->
                tr("Reinstall KOne, or choose System proxy in Tools")
            failed.title == "Node" ->
                tr("Try another node, or Test all on Nodes")
            failed.title == "DNS" ->
                tr("Try another DNS server in Settings")
            else -> when {
                // This needs at least one site check, and every one of them must fail.
                sites.isNotEmpty() && sites.all { it.outcome == Outcome.Fail } ->
                    tr("Nothing answers: check the node and the mode in Tools")
                failed.title in (SITES + GLOBAL_SITES).map { it.first } ->
                    tr("Some sites do not answer: check your Rules")
                else -> null
            }
        }
    }

    /** The report text for the checks, the advice and their context. */
    fun report(checks: List<Check>, advice: String?, context: List<Pair<String, String>>): String =
        Checks.report(checks, advice, context)

    /** How the network answered the probe, as a check. */
    fun network(check: ReachCheck): Check = when (check.reach) {
        Reach.Open -> Check(tr("Network"), Outcome.Pass, tr("Open"))
        Reach.SignIn -> Check(tr("Network"), Outcome.Fail, SIGN_IN)
        Reach.Offline -> Check(tr("Network"), Outcome.Fail, tr("Nothing answers"))
    }

    /** The clock skew as a check. */
    fun clock(skew: Long?): Check? = Checks.clock(skew)

    /** The node the engine is carrying, measured like the rest. */
    fun node(name: String, delay: Int?): Check = when {
        // No delay means the node did not answer.
        delay == null -> Check("Node", Outcome.Fail, "$name did not answer")
        // 1000 ms or more warns, and 999 ms passes.
        delay >= 1000 -> Check("Node", Outcome.Warn, "$name $delay ms")
        else -> Check("Node", Outcome.Pass, "$name $delay ms")
    }

}
