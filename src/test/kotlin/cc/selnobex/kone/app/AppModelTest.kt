/*
 * Drives AppModel through its public actions as the UI would, with no window, then checks the
 * preferences it saves and the page states it publishes. Each test runs in runBlocking on the Main
 * dispatcher. Actions that finish in the background are awaited by polling page state with until.
 * The helpers build on one another: withModel makes and tears down the model, and withOwnNodes
 * adds two loopback nodes, one listening and one not. withStandIn adds a server process from
 * StandIns for the console and subscription tests.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.node.NodeDraft
import cc.selnobex.kone.console.string
import cc.selnobex.kone.shared.Outcome
import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.ui.Connection
import cc.selnobex.kone.ui.SourceKind
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.job
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject

/** The model as Main makes it, with its data folder in a temporary directory and no window. */
class AppModelTest {
    /**
     * Init blocks and property initializers run in source order, so StandIns is initialized before
     * preferences reads Places.data.
     */
    init {
        StandIns
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * The same Preferences object the model writes to, read directly by the assertions.
     */
    private val preferences = Preferences(Places.data)

    @AfterTest
    fun stop() = scope.cancel()

    private fun withModel(body: suspend AppModel.() -> Unit) = runBlocking(Dispatchers.Main) {
        val model = AppModel(scope, preferences)
        try {
            model.body()
        } finally {
            // Nothing the model launched may start a core after it is closed.
            scope.coroutineContext.job.cancelAndJoin()
            model.close()
        }
    }

    /**
     * Polls what every 50 ms and throws after 20 seconds, failing the test instead of hanging.
     */
    private suspend fun until(what: () -> Boolean) = withTimeout(20_000) { while (!what()) delay(50) }

    @Test
    fun `picking a mode keeps it and shows it`() = withModel {
        pickMode("Global")
        assertEquals("Global", preferences.mode)
        assertEquals("Global", tools.mode)
        // An unknown mode name is ignored, and the saved mode stays Global.
        pickMode("Sideways")
        assertEquals("Global", preferences.mode)
    }

    @Test
    fun `a rule and a site are added and removed`() = withModel {
        assertTrue(addRule(Rule("domain", "example.com", "direct")))
        assertTrue(preferences.rules.any { it.value == "example.com" })
        // removeRule takes an index into the saved list, found here by value.
        removeRule(preferences.rules.indexOfFirst { it.value == "example.com" })
        assertTrue(preferences.rules.none { it.value == "example.com" })
        assertTrue(addSite("example.org", direct = true))
        assertTrue("example.org" in preferences.direct)
        removeSite("example.org")
        assertTrue("example.org" !in preferences.direct)
    }

    @Test
    fun `nodes imported from text join the dashboard`() = withModel {
        importText("trojan://pw@t.example.com:443#Tokyo")
        // importText returns before the nodes appear, so the test waits for the dashboard and then
        // checks the nodes page too.
        until { dashboard.nodes.any { it.name == "Tokyo" } }
        assertTrue(nodesPage.sections.any { section -> section.nodes.any { it.name == "Tokyo" } })
    }

    @Test
    fun `an own node is saved and its link copied`() = withModel {
        // After the save, nodesPage.editing must be back to null, which the wait below checks
        // along with the new node.
        addNode()
        saveNode(NodeDraft(type = "trojan", name = "Osaka", server = "o.example.com", password = "pw"))
        until { nodesPage.editing == null && dashboard.nodes.any { it.name == "Osaka" } }
        var copied: String? = null
        // copyLink hands the node's link to the given callback, which keeps it here; for a trojan
        // node it starts with the trojan scheme.
        copyLink(dashboard.nodes.first { it.name == "Osaka" }.id) { copied = it }
        assertTrue(copied!!.startsWith("trojan://"))
    }

    @Test
    fun `a backup restores the settings it holds`() = withModel {
        pickMode("Direct")
        // backup returns the settings as text, and restoring that text after a change brings the
        // mode back.
        val saved = backup()
        pickMode("Rule")
        restore(saved)
        assertEquals("Direct", preferences.mode)
    }

    @Test
    fun `a network setting is kept and shown`() = withModel {
        assertTrue(setRemoteDns("https://dns.example.com/dns-query"))
        assertTrue("dns.example.com" in preferences.remoteDns)
        assertEquals(preferences.remoteDns, network.remoteDns)
        // A value that is not a resolver address is refused with false.
        assertTrue(!setRemoteDns("not a resolver at all"))
    }

    @Test
    fun `connecting without the service falls back to the proxy way, which ends at the system proxy off Windows`() = withModel {
        var told: String? = null
        // The handler is replaced to capture the message that the failed connection raises.
        onNotice = { told = it }
        importText("trojan://pw@c.example.com:443#Kyoto")
        until { dashboard.nodes.any { it.name == "Kyoto" } }
        power()
        // Waits until the attempt has fallen back to Idle with a notice shown; after that, wanted
        // and the saved connected flag must both be false.
        until { connection == Connection.Idle && dashboard.notice != null }
        assertEquals(false, wanted)
        assertEquals(false, preferences.connected)
        assertTrue(told != null)
    }

    /** Runs [body] with own nodes in use: "Here", whose server answers, and "Gone", whose server does not. */
    private fun withOwnNodes(body: suspend AppModel.() -> Unit) = withModel {
        // Listens on a free loopback port but never accepts; the backlog of 50 still lets
        // connections to it complete.
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            val closed = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
            // Two trojan links, one per line, named Here and Gone.
            importText("trojan://pw@127.0.0.1:${server.localPort}#Here\ntrojan://pw@127.0.0.1:$closed#Gone")
            until { dashboard.nodes.count { it.name == "Here" || it.name == "Gone" } == 2 }
            useOwnNodes()
            // The first sweep through the probe core shows it is up.
            until { dashboard.nodes.first { it.name == "Here" }.delay != null }
            // body runs while server is still open, because use closes it only afterwards.
            body()
        }
    }

    @Test
    fun `testing all nodes through the probe core gives a delay to a node that answers and none to one that does not`() =
        withOwnNodes {
            testAll()
            // testing goes back to false when the sweep ends.
            until { !nodesPage.testing }
            assertTrue(dashboard.nodes.first { it.name == "Here" }.delay != null)
            assertEquals(null, dashboard.nodes.first { it.name == "Gone" }.delay)
        }

    @Test
    fun `a site check records the way that answers`() = withOwnNodes {
        // The name does not resolve, so straight out fails, while the node's server answers.
        assertTrue(checkSite("kone-check.invalid"))
        // The check runs in the background; running turns false when it ends.
        until { tools.site?.running == false }
        val site = tools.site!!
        // Proxy is recorded because Straight out failed and the Here node passed.
        assertEquals(SiteCheck.Way.Proxy, site.way)
        assertEquals(Outcome.Fail, site.checks.first { it.title == "Straight out" }.outcome)
        assertEquals(Outcome.Pass, site.checks.first { it.title == "Here" }.outcome)
    }

    @Test
    fun `a source is accepted only when the core's check passes it`() = withModel {
        // Builds a one-outbound source on the given port: 443 is a valid port, while 70000 is
        // above 65535, so the core's check rejects the second.
        fun source(port: Int) = Json.parseToJsonElement(
            """{"outbounds":[{"type":"trojan","tag":"A","server":"127.0.0.1","server_port":$port,"password":"pw"}]}""",
        ).jsonObject
        assertTrue(accepts(source(443)))
        assertFalse(accepts(source(70000)))
    }

    /** Runs [body] with a stand-in HTTPS server (stubs/[script]) on a free port, handed to [body]. */
    private fun withStandIn(script: String, vararg extra: String, body: suspend AppModel.(Int) -> Unit) {
        // start returns a free port and the process; the finally kills the process even when the
        // model or body fails.
        val (port, server) = StandIns.start(script, *extra)
        try {
            withModel { body(port) }
        } finally {
            server.destroy()
        }
    }

    @Test
    fun `an invite is claimed at the console, whose nodes appear, and the console's refusal is shown`() =
        withStandIn("console.py") { port ->
            typeKey("kone://claim?server=127.0.0.1:$port&code=KONE-FULL-0001")
            claim()
            // Waits for the claim to end with an error shown; KONE-FULL-0001 is the code
            // AccountTest sees refused with DeviceLimit.
            until { !key.busy && key.error != null }
            typeKey("kone://claim?server=127.0.0.1:$port&code=KONE-TEST-0001")
            claim()
            // A second, accepted code switches to the dashboard, which then lists the console's
            // nodes.
            until { screen == Screen.Dashboard && dashboard.nodes.any { it.name == "Tokyo 01" } }
            // The config was checked by the core and acked as received, then applied; the console keeps the acks.
            val device = account.binding!!.deviceId
            // Reads the console's state file under StandIns.certs and keeps only this device's
            // acks, in the order they were written.
            val acks = Json.parseToJsonElement(File(StandIns.certs, "console-state.json").readText())
                .jsonObject.getValue("acks").jsonArray.map { it.jsonObject }.filter { it.string("deviceId") == device }
            assertEquals(listOf("received", "applied"), acks.map { it.string("status") })
        }

    @Test
    fun `a subscription is fetched with its name, schedule and usage from the server's headers`() =
        withStandIn("files.py", "stubs/files") { port ->
            addSubscription("https://127.0.0.1:$port/clash.yaml")
            // Waits for a subscription section with nodes; single then requires exactly one such
            // section.
            until { nodesPage.sections.any { it.kind == SourceKind.Subscription && it.nodes.isNotEmpty() } }
            val section = nodesPage.sections.single { it.kind == SourceKind.Subscription }
            assertEquals("Stand-in Clash", section.title)
            assertEquals(12, section.hours)
            // Example: 107374182400 is 100 × 1024³, the total taken from the headers.
            assertEquals(107374182400, section.info?.total)
        }
}
