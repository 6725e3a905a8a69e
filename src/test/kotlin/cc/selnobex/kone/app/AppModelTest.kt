package cc.selnobex.kone.app

import cc.selnobex.kone.node.NodeDraft
import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.ui.Connection
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout

/** The model as Main makes it, with its data folder in a temporary directory and no window. */
class AppModelTest {
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    init {
        // One data folder and one installed layout (launcher, core/rules) per test run.
        if (System.getProperty("kone.data") == null) {
            val root = Files.createTempDirectory("kone").toFile()
            System.setProperty("kone.data", File(root, "data").path)
            System.setProperty("jpackage.app-path", File(root, "KOne.exe").apply { writeText("") }.path)
            File(root, "core/rules").mkdirs()
            File(root, "core/rules/geosite-cn.srs").writeText("")
        }
    }

    private val preferences = Preferences(Places.data)

    @AfterTest
    fun stop() = scope.cancel()

    private fun withModel(body: suspend AppModel.() -> Unit) = runBlocking(Dispatchers.Main) {
        AppModel(scope, preferences).body()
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
    fun `connecting with neither the service nor a core falls back to the proxy way and ends idle, saying why`() = withModel {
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
}
