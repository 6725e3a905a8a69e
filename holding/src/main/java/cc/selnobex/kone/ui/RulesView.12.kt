package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.tr

// Keyboard action on the rule text field submits the new rule.
private fun KeyboardActionScope.onNewRuleDone(add: () -> Unit) {
    add()
}

// Editing the rule text clears the error mark.
private fun onNewRuleTextChange(textState: MutableState<String>, wrongState: MutableState<Boolean>, value: String) {
    textState.value = value
    // Cleared on every keystroke, even when the new text is still not accepted.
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
            // A kind with no entry in HINTS shows an empty label instead of failing.
            Label(HINTS[kindState.value] ?: "", 14.sp, ink.soft)
        }
        // Drawn after the hint, so the field stacks on top of it within the Box and receives
        // input.
        field()
    }
}

/**
 * Unlike text and country edits, picking an action leaves the error mark unchanged.
 */
private fun onNewRuleActionPick(actionState: MutableState<String>, value: String) {
    actionState.value = value
}

// Editing the country clears the error mark.
private fun onNewRuleCountryChange(countryState: MutableState<String>, wrongState: MutableState<Boolean>, value: String) {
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
