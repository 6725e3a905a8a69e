/*
 * Round-trips a full backup between two fresh models. The first model gets each kind of setting,
 * one imported node and one subscription, and its backup text is restored into the second. The
 * second model must end with the same node names, the same backup text and the same shown
 * settings. A separate test feeds restore three texts that are not backups and expects null and no
 * change.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.shared.Rule
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** The backup of Settings, written and read back through the model as Main makes it. */
class BackupsTest {
    /**
     * Collected into a set, so order is ignored and nodes sharing a name count once.
     */
    private fun AppModel.names() = nodesPage.sections.flatMap { section -> section.nodes.map { it.name } }.toSet()

    @Test
    fun `a backup restored into a fresh data folder gives the same settings and nodes`() {
        val (port, files) = StandIns.start("files.py", "stubs/files")
        try {
            var saved = ""
            var nodes = emptySet<String>()
            withFreshModel {
                pickMode("Global")
                assertTrue(setRemoteDns("https://dns.example.com/dns-query") && setDirectDns("10.0.0.53"))
                assertTrue(addHost("10.0.0.7 files.example") && addNameServer("corp.example 10.0.0.54"))
                setIpv6(true)
                assertTrue(addSite("example.org", direct = true) && addSite("example.net", direct = false))
                assertTrue(addRule(Rule("domain", "example.com", "direct")))
                importText("trojan://pw@t.example.com:443#Tokyo")
                addSubscription("https://127.0.0.1:$port/clash.yaml")
                // Tokyo and the subscription's nodes make four names once the fetch is done; the
                // fetch ends after addSubscription returns.
                waitFor { names().size == 4 }
                nodes = names()
                saved = backup()
            }
            // A new model keeps no nodes of the last one (the vault off Windows holds nothing across runs).
            withFreshModel {
                assertEquals(emptySet(), names())
                assertEquals("Backup restored", restore(saved))
                waitFor { names() == nodes }
                // The restored model's own backup must be the same text.
                assertEquals(saved, backup())
                assertEquals("10.0.0.53", network.directDns)
                assertEquals("Global", tools.mode)
            }
        } finally {
            files.destroy()
        }
    }

    @Test
    fun `a file that is not a backup is refused and changes nothing`() = withFreshModel {
        pickMode("Direct")
        val before = backup()
        // Wrong kind, wrong version and not JSON: restore must return null for each.
        for (text in listOf("""{"kone":"settings","version":1,"mode":"Global"}""", """{"kone":"backup","version":2,"mode":"Global"}""", "mode=Global")) {
            assertNull(restore(text), text)
        }
        assertEquals(before, backup())
    }
}
