/*
 * Draws the Tools page as one lazy list built from a ToolsState snapshot, and every action goes
 * out through ToolsActions. The only state kept here is the connection order and the text typed
 * into the two look-up fields. The first item holds mode, way and site advice; connection rows
 * follow as their own keyed items while carried is present; the last item holds usage, diagnosis,
 * DNS look-up and site check. In Ask, the button and the Enter key both go through askGo, so both
 * ways of submitting share the same running check and error marking.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.app.Used
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Check
import cc.selnobex.kone.shared.Outcome
import cc.selnobex.kone.shared.UserInfo

/**
 * The Tools page: mode and way, the live connections while online, usage by span, the diagnosis,
 * the DNS look-up, the site check and the advice the connection watch puts to the user.
 */
@Composable
fun ToolsView(state: ToolsState, actions: ToolsActions) {
    val ink = LocalInk.current
    // The order lives only on this page, not in ToolsState, so it returns to Recent whenever the
    // page is composed anew.
    var order by remember { mutableStateOf(Order.Recent) }
    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 26.dp)) {
        item {
            // In both rows the state holds the English names. tr is applied only for display, so
            // the comparison and the value sent to onMode or onWay stay untranslated.
            Line(tr("Mode")) { listOf("Rule", "Global", "Direct").forEach { m -> Choice(tr(m), m == state.mode) { actions.onMode(m) } } }
            Line(tr("Way")) { listOf("Adapter", "Proxy").forEach { w -> Choice(tr(w), w == state.way) { actions.onWay(w) } } }
            // One row per advice entry, whose buttons act on that entry's site.
            state.siteAdvice.forEach { advice ->
                Line(tr("{0} failed {1} times the way it goes now", advice.site, advice.failures)) {
                    Act(tr("Change its way")) { actions.onTakeAdvice(advice.site) }
                    Act(tr("Dismiss")) { actions.onDismissAdvice(advice.site) }
                }
            }
        }
        state.carried?.let { carried ->
            item {
                // Totals across all carried connections head the list. Close all appears only
                // while there is a connection to close, and it passes null to onClose.
                Line(tr("Connections") + "  ↓ ${UserInfo.size(carried.down)}  ↑ ${UserInfo.size(carried.up)}") {
                    Order.entries.forEach { o -> Choice(o.title, o == order, o.spoken) { order = o } }
                    if (carried.connections.isNotEmpty()) Act(tr("Close all")) { actions.onClose(null) }
                }
            }
            // Recent keeps the order the state gives; Down and Up sort a copy, largest first, on
            // each recomposition.
            val shown = when (order) {
                Order.Recent -> carried.connections
                Order.Down -> carried.connections.sortedByDescending { it.down }
                Order.Up -> carried.connections.sortedByDescending { it.up }
            }
            // Rows are keyed by connection id, so they keep their identity as the order changes.
            items(shown, key = { it.id }) { c -> ConnectionItem(c, ink, actions, state.bypass) }
        }
        item {
            // Today and month totals always show. The span choices ask for details, and none is
            // marked until details carrying a matching span arrive.
            Line(tr("Today") + "  " + used(state.today) + "    " + tr("This month") + "  " + used(state.month)) {
                listOf(1 to tr("Today"), 7 to tr("7 days"), 30 to tr("30 days")).forEach { (days, title) ->
                    Choice(title, state.details?.span == days) { actions.onUsage(days) }
                }
            }
            state.details?.let { d ->
                Row(Modifier.padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(32.dp)) {
                    Table(tr("Nodes"), d.nodes)
                    Table(tr("Apps"), d.apps)
                    // toString turns each daily row's first value into text, so all three tables
                    // take the same String-to-Used pairs.
                    Table(tr("Days"), d.daily.map { it.first.toString() to it.second })
                }
            }
            Line(tr("Diagnosis")) {
                // Copy and Clear are hidden while a run is going and before any check exists.
                if (state.checks.isNotEmpty() && !state.checking) {
                    Act(tr("Copy report"), actions.onCopyReport)
                    Act(tr("Clear"), actions.onClearChecks)
                }
                if (state.checking) Busy(tr("Checking"), 13.sp) else Act(tr("Run"), actions.onDiagnose)
            }
            Checks(state.checks)
            state.advice?.let { Label(it, 13.sp, modifier = Modifier.padding(vertical = 6.dp)) }
            Line(tr("DNS look-up")) {
                // A null lookup counts as not running.
                Ask(tr("Look up"), state.lookup?.running == true, actions.onLookUp)
                if (state.lookup != null) Act(tr("Clear"), actions.onClearLookup)
            }
            // Results stay on the page until Clear, which shows whenever a lookup exists, finished
            // or not.
            state.lookup?.let { lookup ->
                Checks(lookup.checks)
                lookup.verdict?.let { Label(it, 13.sp, modifier = Modifier.padding(vertical = 6.dp)) }
            }
            Line(tr("Site check")) {
                Ask(tr("Check"), state.site?.running == true, actions.onCheckSite)
                if (state.site != null) Act(tr("Clear"), actions.onClearSite)
            }
            state.site?.let { site ->
                Checks(site.checks)
                site.verdict?.let { Label(it, 13.sp, modifier = Modifier.padding(vertical = 6.dp)) }
                // The keep choices appear only once the check has finished; they send true for
                // direct and false for through a node.
                if (!site.running) Row(horizontalArrangement = Arrangement.spacedBy(18.dp)) {
                    Act(tr("Keep {0} direct", site.site)) { actions.onKeepSite(true) }
                    Act(tr("Keep {0} through a node", site.site)) { actions.onKeepSite(false) }
                }
            }
        }
    }
}

/**
 * Formats a down/up pair with UserInfo.size, for the today and month totals and for each table
 * row.
 */
private fun used(u: Used) = "↓ ${UserInfo.size(u.down)}  ↑ ${UserInfo.size(u.up)}"

/** Totals by name, largest first as given. */
@Composable
private fun Table(title: String, rows: List<Pair<String, Used>>) {
    val ink = LocalInk.current
    Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Label(title, 13.sp, weight = FontWeight.SemiBold)
        rows.forEach { (name, u) -> Label("$name  ${used(u)}", 12.sp, ink.soft) }
    }
}

/** Each check with a mark of its outcome and its detail. */
@Composable
private fun Checks(checks: List<Check>) {
    val ink = LocalInk.current
    checks.forEach { check ->
        Row(Modifier.heightIn(min = 28.dp), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            // A running check shows the spinner instead of a mark; pass, warn and fail take the
            // Clear, Mist and Cut colours.
            when (check.outcome) {
                Outcome.Running -> Working()
                Outcome.Pass -> Label("✓", 13.sp, NodeWeather.Clear.ink(ink.dark))
                Outcome.Warn -> Label("!", 13.sp, NodeWeather.Mist.ink(ink.dark))
                Outcome.Fail -> Label("×", 13.sp, NodeWeather.Cut.ink(ink.dark))
            }
            Label(check.title, 13.sp)
            Label(check.detail, 13.sp, ink.soft)
        }
    }
}

/** A name field that hands its text on with Enter or the button; a name that is refused is marked. */
@Composable
private fun Ask(go: String, running: Boolean, onAsk: (String) -> Boolean) {
    val ink = LocalInk.current
    // These are MutableState objects rather than delegated vars because askGo and AskKeyHandler,
    // outside this composable, read the name and write the error mark through them.
    val name = remember { mutableStateOf("") }
    val wrong = remember { mutableStateOf(false) }
    BasicTextField(
        value = name.value,
        onValueChange = { name.value = it; wrong.value = false },
        singleLine = true,
        textStyle = TextStyle(color = if (wrong.value) NodeWeather.Cut.ink(ink.dark) else ink.ink, fontSize = 14.sp, fontFamily = Fonts.ui),
        cursorBrush = SolidColor(ink.ink),
        modifier = Modifier.width(260.dp).hairline(ink.hair, bottom = true, width = 1.5.dp).padding(vertical = 6.dp)
            .onPreviewKeyEvent(AskKeyHandler(running, onAsk, name, wrong)),
    )
    // While running, a busy label replaces the button, but Enter still reaches the handler, so
    // askGo checks running as well.
    if (running) Busy(tr("Checking"), 13.sp) else Act(go) { askGo(running, onAsk, name, wrong) }
}

/** Asks for the typed name unless an ask is running; a name the ask does not take marks the field wrong. */
private fun askGo(running: Boolean, onAsk: (String) -> Boolean, name: MutableState<String>, wrong: MutableState<Boolean>) {
    // The name is handed on as typed, without trimming, and it stays in the field whether it is
    // taken or not.
    if (!running) wrong.value = !onAsk(name.value)
}

/** Enter 或小键盘 Enter 按下时提交,并吃掉该按键。 */
private class AskKeyHandler(
    private val running: Boolean,
    private val onAsk: (String) -> Boolean,
    private val name: MutableState<String>,
    private val wrong: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    /**
     * A new handler is built on each recomposition, so running is the value from the latest
     * composition.
     */
    override fun invoke(e: KeyEvent): Boolean {
        // Only KeyDown submits, so one press submits once; the Enter KeyUp returns false and
        // passes on.
        val handled = e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)
        // Enter is consumed even while running, but askGo then does nothing.
        if (handled) askGo(running, onAsk, name, wrong)
        return handled
    }
}

/**
 * A row at least 60dp high with a hairline beneath it; the weighted spacer pushes the controls to
 * the right end.
 */
@Composable
private fun Line(title: String, content: @Composable RowScope.() -> Unit) {
    val ink = LocalInk.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 60.dp).hairline(ink.hair, bottom = true),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Label(title, 15.sp)
        Spacer(Modifier.weight(1f))
        content()
    }
}

@Composable
private fun Choice(name: String, on: Boolean, spoken: String? = null, onClick: () -> Unit) {
    val ink = LocalInk.current
    Box(Modifier.height(34.dp).press(label = spoken, selected = on, onClick = onClick), contentAlignment = Alignment.Center) {
        Label(name, 14.sp, if (on) ink.ink else ink.soft, if (on) FontWeight.SemiBold else FontWeight.Normal)
    }
}

/**
 * A text button: a 14sp semibold label in a 34dp-high pressable box.
 */
@Composable
private fun Act(text: String, onClick: () -> Unit) {
    Box(Modifier.height(34.dp).press(onClick = onClick), contentAlignment = Alignment.Center) {
        Label(text, 14.sp, weight = FontWeight.SemiBold)
    }
}

/**
 * How the connection list is ordered.
 */
private enum class Order(private val en: String, private val spokenEn: String) {
    /**
     * Recent keeps the state's own order, while Down and Up sort by each connection's bytes in
     * that direction. tr runs each time title or spoken is read, so a language change shows on the
     * next recomposition.
     */
    Recent(en = "Recent", spokenEn = "Most recent"),
    Down(en = "↓", spokenEn = "Most downloaded"),
    Up(en = "↑", spokenEn = "Most uploaded");
    /**
     * Title may be a bare arrow, so anything read aloud should use spoken instead.
     */
    val title: String get() = tr(en)
    /** The spoken cue a screen reader hears instead of the arrow the page draws. */
    val spoken: String get() = tr(spokenEn)
}
