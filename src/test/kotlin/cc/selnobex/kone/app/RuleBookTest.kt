/*
 * Drives the user's rule editing through a real AppModel on Dispatchers.Main: adding with
 * normalization and validation, moving, changing the action, removing, saving to the settings
 * folder, and copy and import round trips. withModels gives each test a factory that makes a model
 * on its own temp settings folder in the shared scope. Its finally block cancels that scope and
 * waits, then closes every model made, so no model's jobs outlive the test. StandIns is touched in
 * init so its system properties are set before any model exists.
 */
package cc.selnobex.kone.app

import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.shared.Rules
import java.io.File
import java.nio.file.Files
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
import kotlinx.coroutines.runBlocking

/** The user's own rules through the model as Main makes it, each model with its own settings folder. */
class RuleBookTest {
    init {
        StandIns
    }

    /**
     * Every model this instance makes runs in this scope. The SupervisorJob keeps one child's
     * failure from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Cancels the scope after each test. Cancelling a scope that withModels has already cancelled
     * does nothing more.
     */
    @AfterTest
    fun stop() = scope.cancel()

    private fun withModels(body: suspend (() -> Pair<AppModel, File>) -> Unit) = runBlocking(Dispatchers.Main) {
        val made = mutableListOf<AppModel>()
        try {
            body {
                val folder = Files.createTempDirectory("settings").toFile()
                AppModel(scope, Preferences(folder)).also { made += it } to folder
            }
        } finally {
            // Cancels and joins first, so no model job is still running when its model is closed.
            scope.coroutineContext.job.cancelAndJoin()
            made.forEach { it.close() }
        }
    }

    /**
     * The action that sends traffic through the "JP" country. The !! fails setup if Rules.through
     * gives null.
     */
    private val jp = Rules.through("JP")!!

    @Test
    fun `rules are added in normal form, moved, sent through a country and removed, and kept`() = withModels { fresh ->
        val (model, folder) = fresh()
        // The value is stored trimmed and lower-cased: " Example.COM " becomes "example.com".
        assertTrue(model.addRule(Rule("suffix", " Example.COM ", "direct")))
        assertTrue(model.addRule(Rule("port", "8000-9000", "proxy")))
        assertTrue(model.addRule(Rule("cidr", "203.0.113.7/24", "block")))
        // Trace: [suffix, port, cidr]; moving index 2 up gives [suffix, cidr, port]; the next two
        // moves change nothing; the suffix rule gets jp; the action "sideways" is refused, so cidr
        // keeps "block".
        model.moveRule(2, up = true)
        // The first rule cannot go up, nor the last one down.
        model.moveRule(0, up = true)
        model.moveRule(2, up = false)
        model.setRuleAction(0, jp)
        model.setRuleAction(1, "sideways")
        assertEquals(listOf(Rule("suffix", "example.com", jp), Rule("cidr", "203.0.113.0/24", "block"),
            Rule("port", "8000-9000", "proxy")), model.rulesPage.rules)
        // Removing index 1 drops the cidr rule. Index 5 is out of range, so removing it leaves the
        // list as it is.
        model.removeRule(1)
        model.removeRule(5)
        val left = listOf(Rule("suffix", "example.com", jp), Rule("port", "8000-9000", "proxy"))
        assertEquals(left, model.rulesPage.rules)
        // A new Preferences on the same folder reads back the same list, so the edits were saved.
        assertEquals(left, Preferences(folder).rules)
    }

    @Test
    fun `a rule with an empty or wrong value, an Android kind or an unknown way is refused`() = withModels { fresh ->
        val (model, _) = fresh()
        // Each one is refused: a blank value, an octet of 300, port 70000, a keyword with a space,
        // the app kind, the unknown action "sideways", and a route through the unknown country XX.
        listOf(Rule("domain", " ", "direct"), Rule("cidr", "300.1.2.3/8", "proxy"), Rule("port", "70000", "proxy"),
            Rule("keyword", "two words", "block"), Rule("app", "org.telegram.messenger", "proxy"),
            Rule("suffix", "example.com", "sideways"), Rule("suffix", "example.com", "via:XX"),
        ).forEach { assertFalse(model.addRule(it), "$it") }
        // Refused rules leave nothing behind.
        assertEquals(emptyList(), model.rulesPage.rules)
    }

    @Test
    fun `copied rules imported into a fresh model give the same rules, and a second import adds none`() = withModels { fresh ->
        val (from, _) = fresh()
        listOf(Rule("domain", "www.example.com", "direct"), Rule("keyword", "ads", "block"),
            Rule("program", "Game.exe", jp), Rule("cidr", "2001:db8::/32", "proxy"))
            .forEach { assertTrue(from.addRule(it)) }
        var copied = ""
        // copyRules hands the text to a callback, which here keeps it in copied.
        from.copyRules { copied = it }
        assertEquals("4 rules copied, as Clash rules", from.rulesPage.notice)
        val (to, _) = fresh()
        assertEquals("4 rules added", to.importRules(copied))
        assertEquals(from.rulesPage.rules, to.rulesPage.rules)
        // On the second import all four rules are already present, so they are counted as left out
        // and the list does not change.
        assertEquals("0 rules added; 4 left out", to.importRules(copied))
        assertEquals(from.rulesPage.rules, to.rulesPage.rules)
    }
}
