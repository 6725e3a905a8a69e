/*
 * Checks choices the Rules page makes. It reaches the top-level functions matches and addNewRule
 * by reflection on the RulesViewKt class, and checks KINDS and actionTitle directly.
 */
package cc.selnobex.kone.ui

import androidx.compose.runtime.mutableStateOf
import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.shared.Rules
import kotlin.test.Test
import kotlin.test.assertEquals

/** What the Rules page decides to show: the kinds it offers, the ways' titles and the rules a search keeps. */
class RulesViewTest {
    private val jp = Rules.through("JP")!!

    @Test
    fun `the page offers every kind a Windows client matches and titles each way, a country by its name`() {
        // The kinds offered must be exactly Rules.WINDOWS, no more and no fewer.
        assertEquals(Rules.WINDOWS, KINDS.map { it.first }.toSet())
        // A known country way shows the country's name. The unknown code XX shows the raw way
        // text.
        assertEquals(listOf("Block", "Japan", "via:XX"), listOf("block", jp, "via:XX").map(::actionTitle))
    }

    @Test
    fun `a search keeps the rules whose value, kind, category or way holds it, ignoring case, and a blank one keeps all`() {
        // The function is top-level, so it is invoked with a null receiver. Renaming matches or
        // changing its parameter types breaks this lookup at run time, not at compile time.
        val matches = Class.forName("cc.selnobex.kone.ui.RulesViewKt")
            .getDeclaredMethod("matches", Rule::class.java, String::class.java).apply { isAccessible = true }
        val rules = listOf(Rule("suffix", "example.com", jp), Rule("set", "geosite-primevideo", "proxy"),
            Rule("cidr", "203.0.113.0/24", "block"))
        fun shown(query: String) = rules.filter { matches.invoke(null, it, query) as Boolean }.map { it.value }
        // The query is trimmed and case is ignored. JAPAN matches the JP way by its country name,
        // and prime video matches the set by a spaced form of its name. category and ip range
        // match by kind.
        assertEquals(listOf("example.com"), shown(" JAPAN "))
        assertEquals(listOf("geosite-primevideo"), shown("prime video"))
        assertEquals(listOf("geosite-primevideo"), shown("category"))
        assertEquals(listOf("203.0.113.0/24"), shown("ip range"))
        assertEquals(rules.map { it.value }, shown("  "))
    }

    @Test
    fun `the add form closes on blank text, and marks the text wrong when the model refuses it or the country way has no country`() {
        // Found by name only. The arguments go in this order: the close callback, the model's
        // accept callback, states for action, country, text and kind, and the wrong flag.
        val add = Class.forName("cc.selnobex.kone.ui.RulesViewKt").declaredMethods.single { it.name == "addNewRule" }
            .apply { isAccessible = true }
        val offered = mutableListOf<Rule>()
        fun form(text: String, action: String, country: String?, accepted: Boolean): String {
            var closed = false
            val wrong = mutableStateOf(false)
            add.invoke(null, { closed = true }, { rule: Rule -> offered += rule; accepted }, mutableStateOf(action),
                mutableStateOf(country), mutableStateOf(text), mutableStateOf("suffix"), wrong)
            // closed is checked before wrong. taken means the form neither closed nor marked the
            // text wrong.
            return if (closed) "closed" else if (wrong.value) "wrong" else "taken"
        }
        // Blank text closes the form. via with no country is marked wrong before reaching the
        // model. A refused rule is marked wrong. via with JP is taken.
        assertEquals(listOf("closed", "wrong", "wrong", "taken"), listOf(form(" ", "direct", null, true),
            form("example.com", "via", null, true), form("nothing", "direct", null, false), form("example.com", "via", "JP", true)))
        // Only the refused rule and the JP rule reached the model, so blank text and a countryless
        // via offer nothing. The JP rule is built with the JP way.
        assertEquals(listOf(Rule("suffix", "nothing", "direct"), Rule("suffix", "example.com", jp)), offered)
    }
}
