package cc.selnobex.kone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActionScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusState
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.tr

// One removable chip per name, followed by the add control.
@Composable
private fun FlowRowScope.ChipsContent(
    names: List<String>,
    add: @Composable () -> Unit,
    ink: Ink,
    onRemove: (String) -> Unit,
) {
    // The whole chip is the tap target, so tapping anywhere on it removes that name.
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
    add()
}

private fun onFocusChange(
    focused: MutableState<Boolean>,
    text: MutableState<String>,
    open: MutableState<Boolean>,
    wrong: MutableState<Boolean>,
    focusState: FocusState,
) {
    // Acts only when focus is lost, judged by the old value before the next line overwrites it;
    // blank text closes the site, typed text keeps it open.
    if (focused.value && !focusState.isFocused && text.value.isBlank()) closeSite(open, text, wrong)
    focused.value = focusState.isFocused
}

private fun KeyboardActionScope.onKeyboardAction(
    onAdd: (String) -> Boolean,
    text: MutableState<String>,
    open: MutableState<Boolean>,
    wrong: MutableState<Boolean>,
) {
    // Blank input closes without calling onAdd; a rejected add keeps the text and marks it wrong.
    if (text.value.isBlank() || onAdd(text.value)) {
        closeSite(open, text, wrong)
    } else {
        wrong.value = true
    }
}

private fun onTextChange(text: MutableState<String>, wrong: MutableState<Boolean>, newText: String) {
    text.value = newText
    // Any edit clears the wrong flag, so the error lasts only until the next change.
    wrong.value = false
}
