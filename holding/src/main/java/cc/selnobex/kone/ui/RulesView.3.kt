package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.Rule

@Composable
private fun NewRule(
    startKind: String,
    countries: List<String>,
    through: Boolean,
    onAdd: (Rule) -> Boolean,
    onCancel: () -> Unit,
) {
    val k = LocalInk.current
    var kind by remember { mutableStateOf(startKind) }
    var action by remember { mutableStateOf(if (through) "via" else "direct") }
    // This is null when the country list is empty.
    var country by remember { mutableStateOf(countries.firstOrNull()) }
    var text by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    fun add() {
        val match = text.trim()
        // A picked country is dropped unless the action is via, so other actions always carry a
        // null country.
        val rule = Rule(kind, match, action, if (action == "via") country else null)
        // onAdd decides whether the rule is accepted. True closes the form through onCancel. False
        // keeps the form open and turns the underline red until the kind, text or country changes.
        if (onAdd(rule)) onCancel() else wrong = true
    }

    // The country picker shows only for the via action.
    Column(
        Modifier.fillMaxWidth().hairline(k.hair, bottom = true)
            .padding(bottom = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically) {
            KINDS.forEach { (v, name) ->
                Choice(name, v == kind) { kind = v; wrong = false }
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(18.dp),
            verticalAlignment = Alignment.CenterVertically) {
            BasicTextField(
                value = text,
                onValueChange = { text = it; wrong = false },
                modifier = Modifier.weight(1f).height(36.dp).focusRequester(focus)
                    .onPreviewKeyEvent {
                        // This runs before the field sees the key. Only the KeyDown of Escape is
                        // consumed, and it closes the form; every other key passes through.
                        if (it.key == Key.Escape && it.type == KeyEventType.KeyDown) { onCancel(); true } else false
                    }
                    .hairline(if (wrong) NodeWeather.Cut.ink(k.dark) else k.ink, bottom = true, width = 1.5.dp),
                textStyle = TextStyle(color = k.ink, fontSize = 14.sp, fontFamily = Fonts.mono),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { add() }),
                singleLine = true,
                cursorBrush = SolidColor(k.ink),
                decorationBox = { inner ->
                    Box(contentAlignment = Alignment.CenterStart) {
                        // While the field is empty, it shows the translated kind as a placeholder.
                        if (text.isEmpty()) Label(tr(kind), 14.sp, k.hair)
                        inner()
                    }
                },
            )
            ACTIONS.forEach { (v, name) ->
                Choice(name, v == action) { action = v }
            }
            Box(
                Modifier.height(34.dp).press(radius = 8.dp) { add() },
                contentAlignment = Alignment.Center,
            ) { Label(tr("Add"), 14.sp, weight = FontWeight.SemiBold) }
        }
        if (action == "via")
            CountryPicker(countries, country) { country = it; wrong = false }
        if (kind == "set") {
            // The catalog is filtered by the trimmed, lower-cased text, and a pick replaces the
            // whole field.
            val word = text.trim().lowercase()
            Catalog(word) { text = it; wrong = false }
        }
    }
    // This runs once, after the first composition has attached the requester to the field, so the
    // cursor starts in the text field.
    LaunchedEffect(Unit) { focus.requestFocus() }
}
