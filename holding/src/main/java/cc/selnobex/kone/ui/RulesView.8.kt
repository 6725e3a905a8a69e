package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.selnobex.kone.i18n.tr

@Composable
private fun AddSite(onAdd: (String) -> Boolean) {
    val ink = LocalInk.current
    var open by remember { mutableStateOf(false) }
    var text by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    // Resets all three states so the next open starts empty and without the red border.
    fun close() { open = false; text = ""; wrong = false }

    if (!open) {
        Box(
            modifier = Modifier.height(30.dp).press(pad = 8.dp) { open = true },
            contentAlignment = Alignment.Center
        ) {
            Label(
                text = tr("Add"),
                size = 14.sp,
                weight = FontWeight.SemiBold,
            )
        }
        // While closed only the Add button is composed, so the editor's focus state is created
        // fresh on each open.
        return
    }

    // Inline editor; border turns red when the entry is rejected
    val tf = remember { FocusRequester() }
    var focused by remember { mutableStateOf(false) }
    // Losing focus closes the editor and discards the typed text. Input is lowercased and stripped
    // of spaces, so "Example .com" reaches onAdd as "example.com". Any edit clears the red border.
    androidx.compose.foundation.text.BasicTextField(
        value = text,
        onValueChange = { text = it.lowercase().replace(" ", ""); wrong = false },
        modifier = Modifier
            .width(180.dp)
            .height(30.dp)
            .focusRequester(tf)
            .onFocusChanged { fs -> focused = fs.isFocused; if (!fs.isFocused) close() }
            .onPreviewKeyEvent {
                // Only KeyDown is handled; returning true consumes Escape so the field never sees
                // it.
                if (it.key == androidx.compose.ui.input.key.Key.Escape
                    && it.type == androidx.compose.ui.input.key.KeyEventType.KeyDown) {
                    close(); true
                } else false
            }
            .hairline(if (wrong) NodeWeather.Cut.ink(ink.dark) else ink.ink, all = true, width = 1.5.dp),
        textStyle = androidx.compose.ui.text.TextStyle(
            color = ink.ink,
            fontSize = 13.sp,
            fontFamily = Fonts.ui,
        ),
        singleLine = true,
        cursorBrush = androidx.compose.ui.graphics.SolidColor(ink.ink),
        keyboardOptions = androidx.compose.foundation.text.KeyboardOptions(
            imeAction = androidx.compose.ui.text.input.ImeAction.Done),
        keyboardActions = androidx.compose.foundation.text.KeyboardActions(
            onDone = { if (!onAdd(text)) wrong = true else close() }),
        decorationBox = { inner ->
            androidx.compose.foundation.layout.Row(
                modifier = Modifier.fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                androidx.compose.foundation.layout.Box(
                    modifier = Modifier.weight(1f).padding(start = 8.dp)
                ) {
                    // The hint shows only while empty and is drawn under the typed text.
                    if (text.isEmpty()) {
                        Label(
                            text = "example.com",
                            size = 13.sp,
                            color = ink.ink.copy(alpha = 0.4f),
                        )
                    }
                    inner()
                }
            }
        },
    )
    // Runs once each time the editor enters composition. Closing removes the editor, so every
    // reopen asks for focus again and the user can type at once.
    LaunchedEffect(Unit) { tf.requestFocus() }
}
