package cc.selnobex.kone.ui

import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.shared.Rules
import kotlin.test.Test
import kotlin.test.assertEquals

/** What the Rules page decides to show: the kinds it offers, the ways' titles and the rules a search keeps. */
class RulesViewTest {
    private val jp = Rules.through("JP")!!

    @Test
    fun `the page offers every kind a Windows client matches and titles each way, a country by its name`() {
        assertEquals(Rules.WINDOWS, KINDS.map { it.first }.toSet())
        assertEquals(listOf("Block", "Japan", "via:XX"), listOf("block", jp, "via:XX").map(::actionTitle))
    }

    @Test
    fun `a search keeps the rules whose value, kind, category or way holds it, ignoring case, and a blank one keeps all`() {
        val matches = Class.forName("cc.selnobex.kone.ui.RulesViewKt")
            .getDeclaredMethod("matches", Rule::class.java, String::class.java).apply { isAccessible = true }
        val rules = listOf(Rule("suffix", "example.com", jp), Rule("set", "geosite-primevideo", "proxy"),
            Rule("cidr", "203.0.113.0/24", "block"))
        fun shown(query: String) = rules.filter { matches.invoke(null, it, query) as Boolean }.map { it.value }
        assertEquals(listOf("example.com"), shown(" JAPAN "))
        assertEquals(listOf("geosite-primevideo"), shown("prime video"))
        assertEquals(listOf("geosite-primevideo"), shown("category"))
        assertEquals(listOf("203.0.113.0/24"), shown("ip range"))
        assertEquals(rules.map { it.value }, shown("  "))
    }
}
