package cc.selnobex.kone.app

import cc.selnobex.kone.node.NodeDraft
import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.ui.Connection
import cc.selnobex.kone.ui.SourceKind
import java.io.File
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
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

/** The model as Main makes it, with its data folder in a temporary directory and no window. */
class AppModelTest {
    companion object {
        private val certs = Files.createTempDirectory("certs").toFile()
    }

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        // One data folder per test run; the installed layout is the stand-ins' (stubs/KOne, stubs/core).
        if (System.getProperty("kone.data") == null) {
            System.setProperty("kone.data", Files.createTempDirectory("kone").toString())
            System.setProperty("jpackage.app-path", File("stubs/KOne").absolutePath)
            // The console stand-in's certificate, trusted before anything opens a TLS connection.
            ProcessBuilder("sh", "stubs/certs.sh", certs.path).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor()
            System.setProperty("javax.net.ssl.trustStore", File(certs, "truststore.p12").path)
            System.setProperty("javax.net.ssl.trustStorePassword", "changeit")
        }
    }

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

    private suspend fun until(what: () -> Boolean) = withTimeout(20_000) { while (!what()) delay(50) }

    @Test
    fun `picking a mode keeps it and shows it`() = withModel {
        pickMode("Global")
        assertEquals("Global", preferences.mode)
        assertEquals("Global", tools.mode)
        pickMode("Sideways")
        assertEquals("Global", preferences.mode)
    }

    @Test
    fun `a rule and a site are added and removed`() = withModel {
        assertTrue(addRule(Rule("domain", "example.com", "direct")))
        assertTrue(preferences.rules.any { it.value == "example.com" })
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
        until { dashboard.nodes.any { it.name == "Tokyo" } }
        assertTrue(nodesPage.sections.any { section -> section.nodes.any { it.name == "Tokyo" } })
    }

    @Test
    fun `an own node is saved and its link copied`() = withModel {
        addNode()
        saveNode(NodeDraft(type = "trojan", name = "Osaka", server = "o.example.com", password = "pw"))
        until { nodesPage.editing == null && dashboard.nodes.any { it.name == "Osaka" } }
        var copied: String? = null
        copyLink(dashboard.nodes.first { it.name == "Osaka" }.id) { copied = it }
        assertTrue(copied!!.startsWith("trojan://"))
    }

    @Test
    fun `a backup restores the settings it holds`() = withModel {
        pickMode("Direct")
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
        assertTrue(!setRemoteDns("not a resolver at all"))
    }

    @Test
    fun `connecting without the service falls back to the proxy way, which ends at the system proxy off Windows`() = withModel {
        var told: String? = null
        onNotice = { told = it }
        importText("trojan://pw@c.example.com:443#Kyoto")
        until { dashboard.nodes.any { it.name == "Kyoto" } }
        power()
        until { connection == Connection.Idle && dashboard.notice != null }
        assertEquals(false, wanted)
        assertEquals(false, preferences.connected)
        assertTrue(told != null)
    }

    @Test
    fun `delays are measured through the probe core once own nodes are in use`() = withModel {
        ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { server ->
            importText("trojan://pw@127.0.0.1:${server.localPort}#Here")
            until { dashboard.nodes.any { it.name == "Here" } }
            useOwnNodes()
            until { dashboard.nodes.first { it.name == "Here" }.delay != null }
        }
    }

    /** Runs [body] with a stand-in HTTPS server (stubs/[script]) on a free port, handed to [body]. */
    private fun withStandIn(script: String, vararg extra: String, body: suspend AppModel.(Int) -> Unit) {
        val port = ServerSocket(0, 50, InetAddress.getLoopbackAddress()).use { it.localPort }
        val server = ProcessBuilder("python3", "stubs/$script", "$port", certs.path, *extra)
            .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start()
        try {
            withModel {
                until { runCatching { Socket(InetAddress.getLoopbackAddress(), port).close() }.isSuccess }
                body(port)
            }
        } finally {
            server.destroy()
        }
    }

    @Test
    fun `an invite is claimed at the console, whose nodes appear, and the console's refusal is shown`() =
        withStandIn("console.py") { port ->
            typeKey("kone://claim?server=127.0.0.1:$port&code=KONE-FULL-0001")
            claim()
            until { !key.busy && key.error != null }
            typeKey("kone://claim?server=127.0.0.1:$port&code=KONE-TEST-0001")
            claim()
            until { screen == Screen.Dashboard && dashboard.nodes.any { it.name == "Tokyo 01" } }
            assertTrue(account.binding?.source != null)
        }

    @Test
    fun `a subscription is fetched with its name, schedule and usage from the server's headers`() =
        withStandIn("files.py", "stubs/files") { port ->
            addSubscription("https://127.0.0.1:$port/clash.yaml")
            until { nodesPage.sections.any { it.kind == SourceKind.Subscription && it.nodes.isNotEmpty() } }
            val section = nodesPage.sections.single { it.kind == SourceKind.Subscription }
            assertEquals("Stand-in Clash", section.title)
            assertEquals(12, section.hours)
            assertEquals(107374182400, section.info?.total)
        }
}
