package cc.selnobex.kone.app

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import cc.selnobex.kone.core.KoneConfig
import cc.selnobex.kone.core.UserRules
import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.shared.RuleExport
import cc.selnobex.kone.shared.RuleImport
import cc.selnobex.kone.shared.Rules
import cc.selnobex.kone.ui.RulesState
import cc.selnobex.kone.i18n.tr
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The rules page's state and the moves on it — the bypass list, the quick-add for sites, and the
 * user's own rules with the lists beside them.
 */
class RuleBook(
    private val scope: CoroutineScope,
    private val preferences: Preferences,
    private val keeper: ListKeeper,
    private val host: Host,
) {
    /** What it needs back from the app. */
    interface Host {
        /** The rules changed; bring the service round to them. */
        fun restart()
        /** The bypass list changed. */
        fun bypassChanged()
    }

    private var countries: List<String> = emptyList()
    /**
     * Declared above page, because page's initializer calls created(), which reads countries.
     */
    var page by mutableStateOf(created()); private set
    /** A short message shown on the page, cleared again by [say]. */
    private var notice: String? = null

    /** Rebuilds the page state from the preferences and the keeper. */
    fun show() { page = created() }

    /** Takes the new country codes, redrawing only if they changed. */
    fun countriesChanged(codes: List<String>) { if (codes != countries) { countries = codes; show() } }

    private fun created() = RulesState(
        preferences.bypass, preferences.direct, preferences.proxied,
        preferences.rules, preferences.blockAds,
        keeper.named().associateWith { keeper.lists.status(it) },
        keeper.busy, preferences.unmatchedDirect, notice, countries = countries)

    /** Everything a rule edit does: redraw, and bring the service round. */
    private fun changed() { show(); host.restart() }

    /** Adds a program to the bypass list, or takes it off ignoring case; nothing happens unless
     *  the list actually changed. */
    fun setBypass(program: String, straight: Boolean) {
        val before = preferences.bypass
        // Compared after storing, so an add or remove that leaves the list as it was restarts
        // nothing.
        preferences.bypass =
            if (straight) before + program else before.filterNot { it.equals(program, true) }
        if (preferences.bypass == before) return
        host.bypassChanged(); changed()
    }

    /** A site sits on only one of the two sites lists: adding it to one takes it off the other. */
    fun addSite(text: String, direct: Boolean): Boolean {
        // Text that doesn't parse as a site returns false; a site already on the chosen list
        // returns true with no restart.
        val site = KoneConfig.site(text) ?: return false
        val (target, other) = if (direct) preferences.direct to preferences.proxied
            else preferences.proxied to preferences.direct
        if (site in target) return true
        if (direct) { preferences.direct = target + site; preferences.proxied = other - site }
        else { preferences.proxied = target + site; preferences.direct = other - site }
        changed()
        return true
    }

    fun removeSite(site: String) {
        // Off both lists.
        preferences.direct = preferences.direct - site; preferences.proxied = preferences.proxied - site
        changed()
    }

    fun setUnmatched(direct: Boolean) {
        // An unchanged setting skips the restart.
        if (preferences.unmatchedDirect == direct) return
        preferences.unmatchedDirect = direct; changed()
    }

    /**
     * Restarts even when the value is the same.
     */
    fun setBlockAds(on: Boolean) { preferences.blockAds = on; changed() }

    /**
     * A rule, checked and normalized with [UserRules.value]. At most 256 rules, and a set naming a
     * new list only while fewer than 32 lists are named.
     */
    fun add(rule: Rule): Boolean {
        // The normalized value is what gets stored and checked against the named lists.
        val value = UserRules.value(rule.kind, rule.value) ?: return false
        if (!Rules.isAction(rule.action)) return false
        val was = preferences.rules
        // Counted before adding: with 256 rules stored, any further add fails.
        if (was.size >= 256) return false
        val made = Rule(rule.kind, value, rule.action)
        // A set naming an already named list passes even at 32 lists.
        if (made.kind == "set" && value !in keeper.named() && keeper.named().size >= 32) return false
        preferences.rules = was + made
        // Storing can leave the rules unchanged; that still counts as success, with no redraw or
        // restart.
        if (preferences.rules == was) return true
        show()
        // A set whose list has no digest yet is fetched first; anything else restarts right away.
        if (made.kind == "set" && keeper.lists.digest(value) == null) keeper.update() else host.restart()
        return true
    }

    fun setAction(index: Int, action: String) {
        val was = preferences.rules.getOrNull(index) ?: return
        if (!Rules.isAction(action) || was.action == action) return
        // Cleaned after the action changes, so the list may shrink.
        preferences.rules = UserRules.clean(preferences.rules.toMutableList().also { it[index] = was.copy(action = action) })
        changed()
    }

    fun copy(copy: (String) -> Unit) {
        val all = preferences.rules
        if (all.isEmpty()) return
        copy(RuleExport.write(all))
        say(if (all.size == 1) "1 rule copied, as Clash rules"
            else "${all.size} rules copied, as Clash rules")
    }

    fun remove(index: Int) {
        val rules = preferences.rules
        if (index !in rules.indices) return
        preferences.rules = rules.filterIndexed { i, _ -> i != index }
        changed()
    }

    /** Swaps a rule with its neighbour above or below. */
    fun move(index: Int, up: Boolean) {
        val rules = preferences.rules.toMutableList()
        // Moving the first rule up or the last one down gives an index out of range, and nothing
        // happens.
        val other = if (up) index - 1 else index + 1
        if (index !in rules.indices || other !in rules.indices) return
        val swap = rules[other]; rules[other] = rules[index]; rules[index] = swap
        preferences.rules = rules
        changed()
    }

    /**
     * Adds the rules read from [text], turning Block ads on if the text asks for it, and returns
     * what to tell the user.
     */
    fun import_(text: String): String {
        val read = RuleImport.read(text, Rules.WINDOWS)
        // Only turning Block ads on counts; text asking for it while it is already on changes
        // nothing.
        val ads = read.blockAds && !preferences.blockAds
        if (ads) preferences.blockAds = true
        if (read.rules.isEmpty()) {
            if (ads) changed()
            return if (ads) tr("Block ads turned on") + (if (read.left > 0) "; ${read.left} left out" else "")
                else if (read.left > 0) tr("None of these {0} rules is one KOne takes", read.left) else tr("No rules in the clipboard")
        }
        val before = preferences.rules
        preferences.rules = UserRules.clean(before + read.rules)
        // Counted against the cleaned old list, so repeats don't count as added.
        val added = preferences.rules.size - UserRules.clean(before).size
        show()
        // Any imported set gets its list fetched.
        if (added > 0 && read.rules.any { it.kind == "set" }) keeper.update()
        // Restart when Block ads changed, or when rules were added and no fetch was started.
        if (!ads) { if (added > 0 && read.rules.none { it.kind == "set" }) host.restart() } else host.restart()
        // With 5 rules read, 3 added and 2 left out by the reader, skipped is 4.
        val skipped = read.rules.size - added + read.left
        return "$added rules added" + (if (ads) ", Block ads turned on" else "") +
            (if (skipped > 0) "; $skipped left out" else "")
    }

    /** Imports and shows the result as a notice. */
    fun importAndSay(text: String) = say(import_(text))

    /** Shows [said] for six seconds, unless another notice has replaced it by then. */
    private fun say(said: String) {
        notice = said; show()
        // Compared by text: the same message said again within six seconds is cleared by the first
        // timer.
        scope.launch { delay(6_000); if (notice == said) { notice = null; show() } }
    }
}
