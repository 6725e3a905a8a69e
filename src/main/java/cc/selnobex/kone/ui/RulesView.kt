/*
 * Renders the routing rules screen: settings lines for unmatched traffic, ad blocking, direct apps
 * and direct and proxied sites, then a header with the rule count, search, category-list status
 * and actions, an optional add-rule form, and a lazy list of rule entries. Every lasting change
 * leaves through RulesActions callbacks, while local UI state (form open, search text, which
 * entry's way picker is open) sits in remembered MutableState values that small helper functions
 * write. Filtering keeps each rule's index in the full list, so reorder, remove and action changes
 * address the full list even while a query hides some rules. Editors hand input to callbacks that
 * return Boolean, and a false return keeps the editor open with its error mark set.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.countryTitle
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Categories
import cc.selnobex.kone.shared.Countries
import cc.selnobex.kone.shared.ListStatus
import cc.selnobex.kone.shared.Rule
import cc.selnobex.kone.shared.Rules

/**
 * Action key for routing through a country. addNewRule swaps it for what Rules.through returns for
 * the picked country before a Rule is built, and WayPicker leaves it out in favour of one pill per
 * country.
 */
private const val VIA = "via"

/**
 * Rule count above which the header shows the search field: with 8 rules it stays hidden, with 9
 * it appears.
 */
private const val SEARCHED = 8

/**
 * Pairs of rule kind key and title, in the order the add form shows them. Being a getter, each
 * read calls tr again instead of keeping titles from the first use.
 */
internal val KINDS
    get() = listOf(
        "set" to tr("Category"),
        "suffix" to tr("Suffix"),
        "domain" to tr("Domain"),
        "keyword" to tr("Keyword"),
        "cidr" to tr("IP range"),
        "program" to tr("App"),
        "port" to tr("Port"),
    )

/**
 * Action keys with titles, in the order the add form shows them. It is also the fallback table for
 * actionTitle, and like KINDS it is rebuilt on each read.
 */
private val ACTIONS
    get() = listOf("proxy" to tr("Proxy"), "direct" to tr("Direct"),
        "block" to tr("Block"), VIA to tr("Country"))

/**
 * Used by the list entries and by search matching, so a query can hit the title a user sees.
 * Example: an action Rules.via recognises gets the country title from Countries, or the raw code
 * when Countries.byCode does not know it; "block" gives the Block title; an unknown key comes back
 * unchanged.
 */
internal fun actionTitle(action: String): String {
    // A country action shows the country's title; without one it falls back to the action list.
    Rules.via(action)?.let { countryTitle(Countries.byCode(it)?.en ?: it) }?.let { return it }
    return ACTIONS.firstOrNull { it.first == action }?.second ?: action
}

/**
 * Placeholder text per kind, shown by NewRuleTextBox while the rule text is empty. Only the set
 * hint goes through tr; the rest are sample values. A kind with no entry here shows no hint text.
 */
private val HINTS
    get() = mapOf("set" to tr("Pick one below, or geosite-\u2026 / geoip-\u2026"),
        "suffix" to "example.com",
        "domain" to "www.example.com",
        "keyword" to "example",
        "cidr" to "203.0.113.0/24",
        "program" to "Example.exe",
        "port" to "443 or 8000-9000")

/**
 * Screen entry point. openWith names the kind the add form starts on and opens the form on first
 * composition. openThrough starts the form on the country action. changingAt opens the way picker
 * of the rule at that full-list index.
 */
@Composable
fun RulesView(state: RulesState, actions: RulesActions, openWith: String? = null, openThrough: Boolean = false, changingAt: Int? = null) {
    val ink = LocalInk.current
    // Open straight into the add form when something else asked for it.
    val addingState = remember { mutableStateOf(openWith != null) }
    // Delegated so the header button can toggle it directly. addingState itself goes to addRule,
    // which closes the form after an accepted rule.
    var adding by addingState
    // The search text; empty shows every rule.
    val queryState = remember { mutableStateOf("") }
    val query by queryState
    // The same list keys the changing state below, so a rule list that differs from the last one
    // resets which way picker is open.
    val rules = state.rules
    // The rule being edited, reset to the requested one whenever the rule list changes.
    val changing = remember(rules) { mutableStateOf(changingAt) }

    // Settings lines sit on top, then the header, notice, add form, and the rule list, which takes
    // the remaining height through its weight.
    Column(Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 26.dp)) {
        // Settings for traffic no rule catches, and for the bundled lists.
        Column(Modifier.widthIn(max = 640.dp).fillMaxWidth()) {
            Line(tr("When nothing matches")) { UnmatchedChoices(state, actions) }
            Line(tr("Block ads")) { BlockAdsSwitch(state, actions) }
            Line(tr("Direct apps")) { bypassLine(state, actions) }
            Line(tr("Direct sites")) { directLine(state, actions) }
            Line(tr("Proxied sites")) { proxiedLine(state, actions) }
        }
        // Header: title, count, search, list status and the actions.
        Row(
            Modifier.fillMaxWidth().padding(start = 0.dp, top = 22.dp, end = ROOM, bottom = 0.dp).height(40.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The title and how many rules there are.
            Label(tr("Rules"), 15.sp)
            Spacer(Modifier.width(14.dp))
            Label(state.rules.size.toString(), 15.sp, ink.soft, tabular = true)
            Spacer(Modifier.width(22.dp))
            // Rules apply in order.
            if (rules.isNotEmpty()) Label(tr("First match wins"), 13.sp, ink.soft)
            // Search only for longer lists, or while a query is still set.
            if (state.rules.size > SEARCHED || query.isNotEmpty()) {
                Spacer(Modifier.width(22.dp))
                // onQueryChange only stores the text. The filter below reads the query in the same
                // composition, so the list follows each keystroke.
                Search(query) { onQueryChange(queryState, it) }
            }
            Spacer(Modifier.weight(1f))
            // Status of the category lists, with a manual update.
            if (state.lists.isNotEmpty()) {
                // Takes the oldest check time among lists that have one, so the label reports the
                // stalest list. Example: lists checked at 1000 and 4000 give 1000. It is null when
                // no list was ever checked, which picks the not-downloaded label.
                val refreshed = state.lists.values.mapNotNull { it.checked }.minOrNull()
                // While an update runs, the busy label replaces the time label.
                if (state.listsBusy) Busy(tr("Updating category lists"), 13.sp)
                else Label(
                    if (refreshed == null) tr("Category lists not downloaded yet") else "Category lists checked " + ago(state.now - refreshed),
                    13.sp,
                    ink.soft,
                )
                Spacer(Modifier.width(18.dp))
                // The update is gated twice while lists are busy: by the enabled flag and by the
                // check inside the click lambda.
                Box(Modifier.height(34.dp).press(enabled = !state.listsBusy, corner = 8.dp) { if (!state.listsBusy) actions.onUpdateLists() }, contentAlignment = Alignment.Center) {
                    Label(tr("Update"), 14.sp, if (state.listsBusy) ink.soft else ink.ink, FontWeight.SemiBold)
                }
                Spacer(Modifier.width(22.dp))
            }
            // Import is offered even when there are no rules yet; Copy below needs at least one.
            Box(Modifier.height(34.dp).press(corner = 8.dp) { actions.onImportRules() }, contentAlignment = Alignment.Center) {
                Label(tr("Import"), 14.sp, ink.soft)
            }
            Spacer(Modifier.width(22.dp))
            // Copy the rule list.
            if (rules.isNotEmpty()) {
                Box(Modifier.height(34.dp).press(corner = 8.dp) { actions.onCopyRules() }, contentAlignment = Alignment.Center) {
                    Label(tr("Copy"), 14.sp, ink.soft)
                }
                Spacer(Modifier.width(22.dp))
            }
            // Toggles the form, so a second click closes it without adding anything.
            Box(Modifier.height(34.dp).press(corner = 8.dp) { adding = !adding }, contentAlignment = Alignment.Center) {
                Label(tr("Add rule"), 14.sp, weight = FontWeight.SemiBold)
            }
        }
        // The notice shows above the form and list for as long as state holds one.
        state.notice?.let { Label(it, 13.sp, ink.soft, modifier = Modifier.padding(bottom = 6.dp)) }
        // The form starts on openWith's kind, or suffix when no kind was asked for. addRule closes
        // it only when onAddRule accepts the rule. The trailing lambda is the cancel path, used by
        // Escape and by submitting blank text.
        if (adding) NewRule(openWith ?: "suffix", state.countries, openThrough, onAdd = { rule ->
            addRule(actions, addingState, rule)
        }) { adding = false }
        // Rules that match the query, with their positions in the full list.
        val shown = state.rules.withIndex().filter { matches(it.value, query) }
        // Shown only when a query hides every rule. An empty rule list with no query gets the
        // empty state instead.
        if (shown.isEmpty() && query.isNotEmpty()) Label(tr("No rule matches"), 13.sp, ink.soft, modifier = Modifier.padding(vertical = 10.dp))
        // End padding leaves room for the scrollbar.
        val listState = rememberLazyListState()
        // One list state is shared by fadingEdges, the LazyColumn and the scrollbar, so all three
        // follow the same scroll position.
        Box(Modifier.fillMaxWidth().weight(1f).fadingEdges(listState, LocalInk.current.paper)) {
            LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(end = ROOM)) {
                // Items are keyed by full-list index, so an entry keeps its key while a query
                // filters out others around it.
                shownItems(shown, ink, state, changing, actions)
            }
            // Shown over the empty list until a rule exists or the add form is open.
            if (state.rules.isEmpty() && !adding) EmptyState(
                tr("No rules of your own yet"),
                tr("A rule sends a site, address, app, port or category through the node, straight out, blocked or through a country, in the order you set. Add one, or import rules from Clash or v2rayN."),
                Glyphs.rules,
            )
            // Drawn last in the Box, so it lies over the list at the top end.
            InkScrollbar(listState, Modifier.align(Alignment.TopEnd))
        }
    }
}

/** How long a span of [ms] milliseconds is, in its largest whole unit, as "… ago". */
private fun ago(ms: Long): String {
    // Integer division floors each step. Example: 150 000 ms is 2 minutes, giving "2 min ago"; 5
    // 400 000 ms is 90 minutes, giving "1 h ago"; 90 000 000 ms is 1500 minutes, giving "1 d ago".
    // A negative span also falls into "just now".
    val minutes = ms / 60_000
    return when {
        minutes < 1 -> "just now"
        minutes < 60 -> "$minutes min ago"
        minutes < 24 * 60 -> "${minutes / 60} h ago"
        else -> "${minutes / (24 * 60)} d ago"
    }
}

/**
 * The add-rule form. Its state is remembered without keys, so startKind, through and the first
 * country only seed it on first composition; later changes to those arguments do not reset the
 * form.
 */
@Composable
private fun NewRule(
    startKind: String,
    countries: List<String>,
    through: Boolean,
    onAdd: (Rule) -> Boolean,
    onCancel: () -> Unit,
) {
    val k = LocalInk.current
    val kind = remember { mutableStateOf(startKind) }
    // Starts on the country action when through is set, otherwise on direct.
    val action = remember { mutableStateOf(if (through) VIA else "direct") }
    // Null when no countries are offered. In that case addNewRule cannot build a country action
    // and marks the input wrong.
    val country = remember { mutableStateOf(countries.firstOrNull()) }
    val text = remember { mutableStateOf("") }
    // Set by addNewRule on refusal. Kind, text and country changes clear it; an action pick does
    // not.
    val wrong = remember { mutableStateOf(false) }
    // Focused once by the LaunchedEffect at the end, so typing can start at once.
    val focus = remember { FocusRequester() }

    // onAdd decides whether the rule is accepted; the caller closes the form. A refused rule keeps
    // the form open and turns the underline red until the kind, text or country changes.
    fun add() = addNewRule(onCancel, onAdd, action, country, text, kind, wrong)

    // The country picker shows only for the via action.
    Column(
        Modifier.fillMaxWidth().hairline(k.hair, bottom = true)
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Each kind is a tab-like Choice. Switching kind keeps the typed text and clears the
            // error mark.
            KINDS.forEach { (v, name) ->
                Choice(name, v == kind.value) { pickKind(kind, wrong, v) }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                value = text.value,
                onValueChange = { onNewRuleTextChange(text, wrong, it) },
                modifier = Modifier.weight(1f).height(36.dp).focusRequester(focus)
                    .onPreviewKeyEvent {
                        // Escape on key down cancels the form and returns true, which consumes the
                        // event. Every other key returns false and passes on to the field.
                        if (it.key == Key.Escape && it.type == KeyEventType.KeyDown) { onCancel(); true } else false
                    }
                    .hairline(if (wrong.value) NodeWeather.Cut.ink(k.dark) else k.ink, bottom = true, width = 1.5.dp),
                textStyle = TextStyle(color = k.ink, fontSize = 14.sp, fontFamily = Fonts.mono),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onNewRuleDone(::add) }),
                singleLine = true,
                cursorBrush = SolidColor(k.ink),
                // While the field is empty, it shows the hint of the picked kind.
                decorationBox = { inner -> NewRuleTextBox(k, text, kind) { inner() } },
            )
            // All four actions show here, including the country action that brings up the picker
            // below.
            ACTIONS.forEach { (v, name) ->
                Choice(name, v == action.value) { onNewRuleActionPick(action, v) }
            }
            // Runs the same add as the keyboard Done action.
            Box(
                Modifier.height(34.dp).press(corner = 8.dp) { add() },
                contentAlignment = Alignment.Center,
            ) { Label(tr("Add"), 14.sp, weight = FontWeight.SemiBold) }
        }
        if (action.value == VIA)
            CountryPicker(countries, country.value) { onNewRuleCountryChange(country, wrong, it) }
        // For the set kind, the catalog fills the text with a category name. The trimmed,
        // lowercased text marks the matching chip, so a name typed by hand highlights too.
        if (kind.value == "set") {
            val word = text.value.trim().lowercase()
            Catalog(word) { onNewRuleTextChange(text, wrong, it) }
        }
    }
    // Keyed on Unit, so focus is requested once when the form enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { focus.requestFocus() }
}

// A rule matches when the trimmed query is empty or appears, case-insensitively, in its value,
// kind title, category title or action title.
private fun matches(rule: Rule, query: String): Boolean {
    // Example: the query "  Dir " trims to "Dir" and matches any rule whose value, kind title,
    // category title or action title contains it, ignoring case.
    val q = query.trim()
    if (q.isEmpty()) return true
    // listOfNotNull drops a missing kind title or a value with no category title, so only the
    // texts that exist are searched.
    return listOfNotNull(
        rule.value,
        KINDS.firstOrNull { it.first == rule.kind }?.second,
        Categories.title(rule.value),
        actionTitle(rule.action),
    ).any { it.contains(q, ignoreCase = true) }
}

/**
 * Compact search field. Escape and the × mark both clear the query through onChange. Nothing is
 * filtered here; the caller does that.
 */
@Composable
private fun Search(query: String, onChange: (String) -> Unit) {
    val ink = LocalInk.current
    BasicTextField(
        value = query, onValueChange = onChange,
        singleLine = true,
        textStyle = TextStyle(ink.ink, 13.sp, fontFamily = Fonts.ui),
        cursorBrush = SolidColor(ink.ink),
        modifier = Modifier.width(200.dp).height(30.dp)
            .onPreviewKeyEvent { if (it.key == Key.Escape && it.type == KeyEventType.KeyDown) { onChange(""); true } else false }
            .hairline(ink.hair, bottom = true, width = 1.dp),
    ) { inner ->
        Row(Modifier.fillMaxSize().padding(horizontal = 9.dp),
            verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) {
                SearchBox(query, ink) { inner() }
            }
            if (query.isNotEmpty()) {
                // The clear mark shows only while there is text to clear.
                Text("×", Modifier.press { onChange("") },
                    color = ink.soft, style = TextStyle(ink.soft, 13.sp))
            }
        }
    }
}

/** The way picker: every action except "via", then one pill per country to route through. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun WayPicker(action: String, countries: List<String>, onPick: (String) -> Unit) {
    val ink = LocalInk.current
    // The country the current action routes through, if any.
    val now = Rules.countryOf(action)
    Row(Modifier.fillMaxWidth().hairline(ink.hair, bottom = true).padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.width(90.dp).padding(top = 6.dp)) { Label(tr("Goes"), 13.sp, ink.soft) }
        FlowRow(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
            // The country action is left out here, because country choices come from the pills
            // below.
            ACTIONS.filter { it.first != VIA }.forEach { (value, title) ->
                Pill(title, null, value == action) { onPick(value) }
            }
            // The current country stays pickable even when it isn't in the offered list.
            (countries + listOfNotNull(now)).distinct().forEach { code ->
                Pill(countryTitle(Countries.byCode(code)?.en ?: code), code, code == now) {
                    // The pill hands on the action Rules.through builds for the code. When that
                    // gives null, the click does nothing.
                    Rules.through(code)?.let(onPick)
                }
            }
        }
    }
}

// A row with a fixed "Through" label, then the chips for the countries or a hint when none.
@Composable
private fun CountryPicker(
    countries: List<String>,
    picked: String?,
    onPick: (String) -> Unit,
) {
    val ink = LocalInk.current

    Row(
        Modifier.fillMaxWidth().padding(top = 4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(Modifier.width(90.dp).padding(top = 6.dp)) {
            Label(tr("Through"), size = 13.sp, color = ink.soft)
        }

        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // With no countries, only a hint shows. The form's country then stays null, so a
            // country rule is refused until a country appears.
            if (countries.isEmpty()) {
                Label(
                    tr("No node's name says a country yet."),
                    size = 12.sp,
                    color = ink.soft,
                    modifier = Modifier.padding(top = 6.dp),
                )
            } else {
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    countryPickerChips(countries, picked, onPick)
                }
                Label(
                    tr("The fastest of that country's nodes carries it, in Rule mode; its names are looked up there too."),
                    size = 12.sp,
                    color = ink.soft,
                )
            }
        }
    }
}

/**
 * One pill per country code. Each is titled from Countries when it knows the code, or by the raw
 * code otherwise, and the picked code is drawn filled.
 */
@Composable
private fun FlowRowScope.countryPickerChips(countries: List<String>, picked: String?, onPick: (String) -> Unit) {
    countries.forEach { code ->
        Pill(countryTitle(Countries.byCode(code)?.en ?: code), code, code == picked) {
            onPick(code)
        }
    }
}

/** All categories, one flowing row of chips per group; the picked one is drawn inverted. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun Catalog(picked: String?, onPick: (String) -> Unit) {
    val ink = LocalInk.current

    Column(
        Modifier
            .fillMaxWidth()
            .padding(top = 4.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Groups show in this fixed order, each with its title in a 90dp column on the left.
        listOf(Categories.SERVICES, Categories.WEBSITES, Categories.REGIONS).forEach { group ->
            Row(verticalAlignment = Alignment.Top) {
                Box(Modifier.width(90.dp).padding(top = 6.dp)) {
                    Label(group, size = 13.sp, color = ink.soft)
                }
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    modifier = Modifier.weight(1f),
                ) {
                    // Highlighting is by name equality, so a name repeated across groups highlights
                    // in each.
                    catalogOf(group).forEach { source ->
                        SelectButton(
                            selected = picked == source.name,
                            label = source.title,
                            onClick = { onPick(source.name) },
                        )
                    }
                    // Only the regions group gets an extra All chip, and that chip passes an empty
                    // name to onPick.
                    if (group == Categories.REGIONS) SelectButton(picked == "", "All") { onPick("") }
                }
            }
        }
        Label(
            tr("Region lists match addresses; the others match names. A list is downloaded once and checked daily."),
            size = 12.sp,
            color = ink.soft,
        )
    }
}

// The categories of one group, in their order in Categories.ALL.
private fun catalogOf(group: String) = Categories.ALL.filter { it.group == group }

// A category chip; the selected one is drawn inverted.
@Composable
private fun SelectButton(selected: Boolean, label: String, onClick: () -> Unit) {
    val ink = LocalInk.current
    Box(
        modifier = Modifier
            .height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (selected) ink.ink else ink.press)
            .press(onClick = onClick)
            .padding(horizontal = 11.dp),
        contentAlignment = Alignment.Center,
    ) {
        Label(label, 12.sp, if (selected) ink.paper else ink.ink)
    }
}

/**
 * Inline editor for one site name, used by the direct and proxied lines. Closed, it shows an Add
 * button. Open, it shows a field whose Done action sends the text to onAdd; the editor closes on
 * acceptance and keeps a red border on refusal.
 */
@Composable
private fun AddSite(onAdd: (String) -> Boolean) {
    val ink = LocalInk.current
    val open = remember { mutableStateOf(false) }
    val text = remember { mutableStateOf("") }
    val wrong = remember { mutableStateOf(false) }

    if (!open.value) {
        Box(
            modifier = Modifier.height(30.dp).press(bleed = 8.dp) { open.value = true },
            contentAlignment = Alignment.Center
        ) {
            Label(
                text = tr("Add"),
                size = 14.sp,
                weight = FontWeight.SemiBold,
            )
        }
        // Returning early means the field and its remembered values below are composed only while
        // open. Closing drops them, so each opening starts fresh.
        return
    }

    // Inline editor; border turns red when the entry is rejected
    val tf = remember { FocusRequester() }
    // Remembers whether the field has had focus. With it, onFocusChange can tell a real loss of
    // focus from the first unfocused report that arrives before the focus request lands.
    val focused = remember { mutableStateOf(false) }
    // Losing focus with nothing typed closes the editor. Input is lowercased and stripped of
    // spaces, so "Example .com" reaches onAdd as "example.com". Any edit clears the red border.
    BasicTextField(
        value = text.value,
        onValueChange = { onTextChange(text, wrong, it.lowercase().replace(" ", "")) },
        modifier = Modifier
            .width(180.dp)
            .height(30.dp)
            .focusRequester(tf)
            .onFocusChanged { fs -> onFocusChange(focused, text, open, wrong, fs) }
            .onPreviewKeyEvent {
                // Escape on key down closes and clears the editor and consumes the key; other keys
                // pass through.
                if (it.key == Key.Escape
                    && it.type == KeyEventType.KeyDown) {
                    closeAddSite(open, text, wrong); true
                } else false
            }
            .border(1.5.dp, if (wrong.value) NodeWeather.Cut.ink(ink.dark) else ink.ink),
        textStyle = TextStyle(
            color = ink.ink,
            fontSize = 13.sp,
            fontFamily = Fonts.ui,
        ),
        singleLine = true,
        cursorBrush = SolidColor(ink.ink),
        keyboardOptions = KeyboardOptions(
            imeAction = ImeAction.Done),
        keyboardActions = KeyboardActions(
            onDone = { onKeyboardAction(onAdd, text, open, wrong) }),
        decorationBox = { inner ->
            Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Box(
                    modifier = Modifier.weight(1f).padding(start = 8.dp)
                ) {
                    addSiteContent(ink, text) { inner() }
                }
            }
        },
    )
    // Requests focus once the field is composed, so the click on Add lands straight in the field.
    LaunchedEffect(Unit) { tf.requestFocus() }
}

/**
 * A settings row: the title on the left, the content pushed to the right by the weighted spacer,
 * at least 60dp high, with a bottom hairline.
 */
@Composable
private fun Line(title: String, content: @Composable RowScope.() -> Unit) {
    val ink = LocalInk.current
    Row(
        Modifier.fillMaxWidth().heightIn(min = 60.dp).hairline(ink.hair, bottom = true),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Label(title, 15.sp)
        Spacer(Modifier.weight(1f))
        content()
    }
}

@Composable
private fun Choice(name: String, on: Boolean, onClick: () -> Unit) {
    // Read here because the drawBehind lambda runs outside composition and cannot read LocalInk;
    // the captured value is passed to drawChoice.
    val ink = LocalInk.current
    // Chip label: 14sp; selected uses the ink color and semi-bold, otherwise the soft color.
    Box(
        Modifier.height(34.dp)
            .press(onClick = onClick, role = Role.Tab, selected = on, corner = 8.dp)
            .drawBehind { drawChoice(on, ink) }
            .padding(horizontal = 2.dp),
        contentAlignment = Alignment.Center
    ) {
        Label(name, 14.sp, color = if (on) ink.ink else ink.soft,
            weight = if (on) FontWeight.SemiBold else FontWeight.Normal)
    }
}

// Adds the rule being edited; a blank text cancels, a rejected or incomplete rule marks the input wrong.
private fun addNewRule(
    onCancel: () -> Unit,
    onAdd: (Rule) -> Boolean,
    action: MutableState<String>,
    country: MutableState<String?>,
    text: MutableState<String>,
    kind: MutableState<String>,
    wrong: MutableState<Boolean>,
) {
    // For the country action, the rule's action is what Rules.through returns for the picked
    // country. It is null when no country is picked or when Rules.through gives null. Other
    // actions pass through unchanged.
    val chosen = if (action.value == VIA) country.value?.let { Rules.through(it) } else action.value
    // Blank text is checked first, so submitting an empty form cancels it even when the action is
    // incomplete.
    if (text.value.isBlank()) {
        onCancel()
    } else if (chosen == null || !onAdd(Rule(kind.value, text.value, chosen))) {
        wrong.value = true
    }
}

// Hides the site input and clears what was typed.
private fun closeAddSite(open: MutableState<Boolean>, text: MutableState<String>, wrong: MutableState<Boolean>) {
    open.value = false
    text.value = ""
    // Resetting wrong as well means a reopened editor starts without the red border.
    wrong.value = false
}

// Where traffic that matches no rule goes: through the node or straight out.
@Composable private fun RowScope.UnmatchedChoices(state: RulesState, actions: RulesActions) {
    Row(horizontalArrangement = Arrangement.spacedBy(22.dp), verticalAlignment = Alignment.Top) {
        // onUnmatched takes whether unmatched traffic goes direct: false for through the node,
        // true for straight out. The lambdas are remembered per actions object, so the click
        // handlers keep their identity across recompositions.
        val onThrough = remember(actions) { { actions.onUnmatched(false) } }
        val onDirect = remember(actions) { { actions.onUnmatched(true) } }
        Choice(tr("Through the node"), !state.unmatchedDirect, onThrough)
        Choice(tr("Straight out"), state.unmatchedDirect, onDirect)
    }
}

/**
 * A click sends the inverse of the shown value. The lambda is keyed on state as well as actions,
 * so it never holds an old blockAds.
 */
@Composable private fun RowScope.BlockAdsSwitch(state: RulesState, actions: RulesActions) =
    Switch(state.blockAds, tr("Block ads"), remember(actions, state) { { actions.onBlockAds(!state.blockAds) } })

// Takes a site off the bypass list.
private fun unbypass(actions: RulesActions, site: String) {
    actions.onBypass(site, false)
}

/* ── Bypass line: programs that skip the tunnel + add ──────────────────────── */
@Composable private fun RowScope.bypassLine(st: RulesState, a: RulesActions) {
    // Tapping a bypass chip calls unbypass with its name. The add button calls onAddProgram
    // instead of opening an inline editor.
    Chips(st.bypass, remember(a) { { name: String -> unbypass(a, name) } }) {
        Box(
            Modifier.height(30.dp).press(corner = 8.dp, onClick = a.onAddProgram),
            contentAlignment = Alignment.Center,
        ) { Label(tr("Add"), 14.sp, weight = FontWeight.SemiBold) }
    }
}
/* ── Direct line: hostnames that go straight out (chips + add) ─────────────── */
@Composable private fun RowScope.directLine(st: RulesState, a: RulesActions) {
    // Removal goes through onRemoveSite with the name alone, the same callback the proxied line
    // uses. Adding passes true for direct.
    Chips(st.direct, a.onRemoveSite) { AddSite(remember(a) { { name: String -> a.onAddSite(name, true) } }) }
}
/* ── Proxied line: hostnames that tunnel (chips + add) ─────────────────────── */
@Composable private fun RowScope.proxiedLine(st: RulesState, a: RulesActions) {
    // Same as the direct line, except that false is passed to onAddSite for proxied.
    Chips(st.proxied, a.onRemoveSite) { AddSite(remember(a) { { name: String -> a.onAddSite(name, false) } }) }
}

/* ── Filter search box ─────────────────────────────────────────────────────── */
private fun onQueryChange(query: MutableState<String>, v: String) {
    setQuery(query, v)
}

/* Adds a rule and closes the add form once the rule was accepted. */
private fun addRule(a: RulesActions, adding: MutableState<Boolean>, rule: Rule): Boolean {
    val ok = a.onAddRule(rule)
    if (ok) { setAdding(adding, false) }
    return ok
}

/**
 * position comes from indexOf on the shown list, and RulesItemContent reads the entry back at that
 * position. The key is the full-list index, which is unique per rule.
 */
private fun LazyListScope.shownItems(
    shown: List<IndexedValue<Rule>>, ink: Ink, st: RulesState, changing: MutableState<Int?>, a: RulesActions,
) = items(items = shown, key = { it.index }) { e ->
    RulesItemContent(shown, ink, st, changing, a, shown.indexOf(e))
}

/* Picking a kind clears the error flag. */
private fun pickKind(kind: MutableState<String>, wrong: MutableState<Boolean>, v: String) {
    setKind(kind, v)
    setWrong(wrong, false)
}

/**
 * These setters write through the MutableState reference, so a composable that reads the state is
 * recomposed with the new value.
 */
private fun setAdding(adding: MutableState<Boolean>, value: Boolean) { adding.value = value }

private fun setQuery(query: MutableState<String>, value: String) { query.value = value }

private fun setKind(kind: MutableState<String>, value: String) { kind.value = value }

private fun setWrong(wrong: MutableState<Boolean>, value: Boolean) { wrong.value = value }

// Keyboard action on the rule text field submits the new rule.
private fun KeyboardActionScope.onNewRuleDone(add: () -> Unit) {
    add()
}

// Editing the rule text clears the error mark.
private fun onNewRuleTextChange(textState: MutableState<String>, wrongState: MutableState<Boolean>, value: String) {
    textState.value = value
    wrongState.value = false
}

// Text field decoration: shows the hint for the chosen kind while the field is empty.
@Composable
private fun NewRuleTextBox(
    ink: Ink,
    textState: MutableState<String>,
    kindState: MutableState<String>,
    field: @Composable () -> Unit,
) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        if (textState.value.isEmpty()) {
            // A kind with no entry in HINTS shows no hint text.
            Label(HINTS[kindState.value] ?: "", 14.sp, ink.soft)
        }
        // The field is drawn after the hint, so it lies on top in the Box.
        field()
    }
}

/**
 * Picking an action leaves the error mark as it is, unlike a change of kind, text or country.
 */
private fun onNewRuleActionPick(actionState: MutableState<String>, value: String) {
    actionState.value = value
}

// Editing the country clears the error mark.
private fun onNewRuleCountryChange(countryState: MutableState<String?>, wrongState: MutableState<Boolean>, value: String) {
    countryState.value = value
    wrongState.value = false
}

// Search field decoration: shows a placeholder while the query is empty.
@Composable
private fun SearchBox(query: String, ink: Ink, field: @Composable () -> Unit) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
        if (query.isEmpty()) {
            Label(tr("Search rules"), 13.sp, ink.soft)
        }
        field()
    }
}

// One removable chip per name, followed by the add control.
@Composable
private fun FlowRowScope.ChipsContent(
    names: List<String>,
    add: @Composable () -> Unit,
    ink: Ink,
    onRemove: (String) -> Unit,
) {
    // The whole chip is the click target for removal; the × is only a mark. Duplicate names give
    // chips that remove by the same text.
    names.forEach { name ->
        Row(
            Modifier
                .height(30.dp)
                .clip(RoundedCornerShape(15.dp))
                .background(ink.press)
                .press(
                    onClick = { onRemove(name) },
                    label = tr("Remove {0}", name),
                ).padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Label(name, 13.sp)
            Label("×", 14.sp, ink.soft)
        }
    }
    // The add control follows the chips, so an empty list shows only the add control.
    add()
}

/**
 * Closes the site editor only on a change from focused to unfocused while the text is blank. Typed
 * text stays when focus leaves.
 */
private fun onFocusChange(
    focused: MutableState<Boolean>,
    text: MutableState<String>,
    open: MutableState<Boolean>,
    wrong: MutableState<Boolean>,
    focusState: FocusState,
) {
    if (focused.value && !focusState.isFocused && text.value.isBlank()) closeAddSite(open, text, wrong)
    // Stored after the check, so the comparison above uses the previous focus.
    focused.value = focusState.isFocused
}

/**
 * Done with blank text just closes the editor; otherwise onAdd decides. Example: "example.com"
 * accepted closes and clears the editor, while a refusal keeps the text and sets wrong, which
 * draws the border in the cut colour.
 */
private fun KeyboardActionScope.onKeyboardAction(
    onAdd: (String) -> Boolean,
    text: MutableState<String>,
    open: MutableState<Boolean>,
    wrong: MutableState<Boolean>,
) {
    if (text.value.isBlank() || onAdd(text.value)) {
        closeAddSite(open, text, wrong)
    } else {
        wrong.value = true
    }
}

private fun onTextChange(text: MutableState<String>, wrong: MutableState<Boolean>, newText: String) {
    text.value = newText
    wrong.value = false
}

// Content box of the add-site row: shows a placeholder hint while the field is empty.
@Composable
private fun addSiteContent(ink: Ink, text: MutableState<String>, field: @Composable () -> Unit) {
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
    if (text.value.isEmpty()) {
      Label("example.com", 13.sp, ink.soft)
    }
    field()
  }
}

// Draws a thin bar along the bottom edge of a selected choice.
private fun DrawScope.drawChoice(on: Boolean, ink: Ink) {
  // Example: on a 34dp-high choice the bar covers the bottom 2dp, from 32dp down, across the full
  // width. An unselected choice draws nothing.
  if (on) {
    drawRect(
        color = ink.ink,
        topLeft = Offset(0f, size.height - 2.dp.toPx()),
        size = Size(size.width, 2.dp.toPx()),
    )
  }
}

// Tab-style pill with an optional flag and a title; filled with the ink colour when on.
@Composable
private fun Pill(title: String, flag: String?, on: Boolean, onClick: () -> Unit) {
    val t = LocalInk.current
    Row(
        Modifier
            .height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (on) t.ink else t.press)
            .press(role = Role.Tab, selected = on, onClick = onClick)
            .padding(horizontal = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The flag shows only when a code is given; action pills pass null.
        flag?.let { Flag(it, 16.dp, 11.dp) }
        Label(title, 12.sp, if (on) t.paper else t.ink)
    }
}

// A 28dp square button showing a short text; clicks are ignored while disabled.
@Composable
private fun Small(text: String, label: String, enabled: Boolean = true, onClick: () -> Unit) {
    val ink = LocalInk.current
    val staticMods =
        Modifier
            .height(28.dp)
            .width(28.dp)
    // press gets the enabled flag and the lambda checks it again, so a disabled button never calls
    // onClick.
    Box(
        modifier = staticMods.press(enabled, corner = 2.dp, label = label) { if (enabled) onClick() },
        contentAlignment = Alignment.Center,
    ) {
        Label(text, 14.sp, color = if (enabled) ink.soft else ink.hair)
    }
}

// A right-aligned wrapping row of removable name chips, followed by the add control.
@Composable
private fun Chips(
    names: List<String>,
    onRemove: (String) -> Unit,
    add: @Composable () -> Unit,
) {
    val ink = LocalInk.current
    // widthIn caps the row at 440dp. Arrangement.End packs the chips to the right, and they wrap
    // onto new lines past that width.
    FlowRow(
        Modifier
            .padding(vertical = 12.dp)
            .widthIn(max = 440.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.End),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Each chip passes its own text to onRemove, so duplicate names look the same to the
        // caller. An empty list leaves only the add control, which always comes last.
        ChipsContent(names, add, ink, onRemove)
    }
}

/**
 * One entry of the rules list: kind, match, action and reorder controls.
 * The way picker opens beneath the entry while [changing] holds its index.
 */
@Composable
internal fun LazyItemScope.RulesItemContent(
    items: List<IndexedValue<Rule>>,
    ink: Ink,
    state: RulesState,
    changing: MutableState<Int?>,
    actions: RulesActions,
    position: Int,
) {
    // position indexes the shown list. index is the rule's place in the full list, and every
    // action below uses index.
    val indexed: IndexedValue<Rule> = items[position]
    val index: Int = indexed.index
    val rule: Rule = indexed.value

    Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        Row(
            modifier =
                Modifier.fillMaxWidth()
                    .heightIn(min = 40.dp)
                    .hairline(ink.hair, bottom = true),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.width(90.dp), contentAlignment = Alignment.TopStart) {
                // A kind missing from KINDS shows its raw key.
                Label(KINDS.firstOrNull { first -> first.first == rule.kind }?.second ?: rule.kind, 13.sp, ink.soft)
            }
            // Category rules show the category title and the status of its list. Other kinds show
            // the value and, for country actions, a note when no node has that country.
            if (rule.kind == "set") {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Label(Categories.title(rule.value) ?: rule.value, 13.sp)
                    // The raw name appears beside the title only when a title exists, so it is
                    // never shown twice.
                    if (Categories.title(rule.value) != null) {
                        Label(rule.value, 12.sp, ink.soft)
                    }
                    // The checks run in this order. A list that is not kept shows its error as not
                    // in use. A kept list with an error shows the last-copy warning. A kept list
                    // without an error shows nothing. No status, or one neither kept nor failed,
                    // shows downloading or not downloaded, depending on listsBusy.
                    val status: ListStatus? = state.lists.get(rule.value)
                    if (status != null && (status.kept || status.error != null)) {
                        if (!status.kept) {
                            // error is non-null on this branch, because the outer condition needs
                            // kept or an error and kept is false; orEmpty only satisfies the type.
                            Label(tr("Not in use: {0}", status.error.orEmpty()), 12.sp, color = NodeWeather.Cut.ink(ink.dark))
                        } else if (status.error != null) {
                            Label(tr("Update failed, using the last copy"), 12.sp, color = NodeWeather.Mist.ink(ink.dark))
                        }
                    } else {
                        if (state.listsBusy) {
                            Busy(tr("Downloading"), 12.sp, color = NodeWeather.Mist.ink(ink.dark))
                        } else {
                            Label(tr("Not downloaded yet"), 12.sp, color = NodeWeather.Mist.ink(ink.dark))
                        }
                    }
                }
            } else {
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Label(rule.value, 13.sp)
                    val region: String? = Rules.via(rule.action)
                    // A rule routed through a country that no offered country matches still shows,
                    // with a note in the mist colour.
                    if (region != null && !state.countries.contains(region)) {
                        Label(
                            tr("No node there now; through the node in use"),
                            12.sp,
                            color = NodeWeather.Mist.ink(ink.dark),
                        )
                    }
                }
            }
            // Clicking the action opens the way picker for this rule by storing its full-list
            // index in changing.
            Row(
                modifier =
                    Modifier.width(150.dp)
                        .height(32.dp)
                        .press(corner = 6.dp) { changing.value = index },
                horizontalArrangement = Arrangement.spacedBy(7.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Block actions are drawn in the cut colour, all others in plain ink.
                val viaColor: Color =
                    if (rule.action == "block") {
                        NodeWeather.Cut.ink(ink.dark)
                    } else {
                        ink.ink
                    }
                Rules.via(rule.action)?.let { first -> Flag(first, 18.dp, 12.dp) }
                Label(actionTitle(rule.action), 13.sp, viaColor, FontWeight.SemiBold)
            }
            Row(
                modifier = Modifier.width(110.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Up is disabled for the first rule and down for the last rule of the full list,
                // even when a filter hides the neighbours. Each handler is given the full-list
                // index.
                Small("↑", tr("Move up"), enabled = index > 0, onClick = MoveRuleUp(actions, index))
                Small("↓", tr("Move down"), enabled = index < state.rules.lastIndex, onClick = MoveRuleDown(actions, index))
                Small("×", tr("Remove rule"), onClick = RemoveRule(actions, index))
            }
        }
        // At most one picker is open at a time, since changing holds a single index. It resets
        // whenever the rule list changes.
        if (changing.value == index) {
            WayPicker(rule.action, state.countries) { action: String ->
                SetRuleAction(rule, actions, index, changing)(action)
                // Closes the picker after the picked action is handed on.
                changing.value = null
            }
        }
    }
}
