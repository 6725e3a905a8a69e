/*
 * Checks two pieces of app logic that need no core or network: ListKeeper, which finds the
 * rule-set lists that rules name and which of them are on disk, and Conflicts, which flags other
 * VPN adapters and a system proxy that is not KOne's own. The keeper gets all its inputs from a
 * Host object. Here the host is offline, has no service link and has an empty temp folder, so no
 * list can become ready, and its restart and changed callbacks do nothing.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.core.ServiceLink
import cc.selnobex.kone.shared.Outcome
import cc.selnobex.kone.shared.Rule
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

class KeeperTest {
    @Test
    fun `a rule naming a list that is not on disk is left out of the config until the list is ready`() {
        // Only the "set" rule names a list. The "domain" rule names none, so it must pass the
        // filter whatever is ready.
        val rules = listOf(Rule("set", "geosite-openai", "proxy"), Rule("domain", "a.example.com", "direct"))
        val keeper = ListKeeper(CoroutineScope(Dispatchers.Unconfined), object : ListKeeper.Host {
            override val rules = rules
            // A fresh, empty temp folder, so no list file exists when the keeper looks.
            override val folder: String = Files.createTempDirectory("lists").toString()
            override val service: ServiceLink? = null
            override val proxied: Int? = null
            override val online = false
            override fun restart() {}
            override fun changed() {}
        })
        assertEquals(setOf("geosite-openai"), keeper.named())
        assertEquals(emptySet(), keeper.ready())
        // With nothing ready, routesWith drops the set rule and keeps only the domain rule,
        // rules[1].
        assertEquals(listOf(rules[1]), keeper.routesWith(keeper.ready()))
        // Once the list counts as ready, both rules pass, in their original order.
        assertEquals(rules, keeper.routesWith(setOf("geosite-openai")))
    }

    @Test
    fun `other VPN adapters that are up are named, KOne's own adapter is not, and a foreign system proxy is a warning`() {
        val adapters = listOf(
            Conflicts.Adapter("tun0", "tun0", true, listOf("10.8.0.2")),
            Conflicts.Adapter("KOne", "KOne", true, listOf("172.19.0.1")),
            Conflicts.Adapter("wlan0", "Wi-Fi", true, listOf("192.168.1.5")),
            Conflicts.Adapter("WireGuard", "WireGuard Tunnel", false, emptyList()),
        )
        // Expected: tun0 is named; the KOne adapter is excluded as the app's own; wlan0 is not
        // counted; WireGuard is left out because its third field, up, is false.
        assertEquals(listOf("tun0"), Conflicts.vpns(adapters))
        val proxy = SystemProxy.Setting(3, "10.0.0.1:8080", null, null)
        assertEquals(listOf(Outcome.Warn, Outcome.Warn), Conflicts.check(adapters, proxy, null).map { it.outcome })
        val ours = SystemProxy.Setting(3, "127.0.0.1:2080", null, null)
        assertEquals(Outcome.Pass, Conflicts.check(emptyList(), ours, 2080)[1].outcome)
    }
}
