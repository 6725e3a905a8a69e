package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.node.NodeDraft
import cc.selnobex.kone.node.NodeForm

/**
 * Extension on RowScope so the default modifier can use weight(1f); a caller passing its own
 * modifier drops that weight unless it adds one.
 */
@Composable
private fun RowScope.Text(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier.weight(1f),
    mono: Boolean = false,
    secret: Boolean = false,
) {
    val ink = LocalInk.current
    BasicTextField(
        value = value,
        onValueChange = onChange,
        singleLine = true,
        textStyle = TextStyle(ink.ink, 13.sp, fontFamily = if (mono) Fonts.Mono else Fonts.Ui),
        modifier = modifier.height(32.dp).hairline(ink.hair, bottom = true, radius = 1.5.dp),
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        cursorBrush = SolidColor(ink.ink),
        decorationBox = { field ->
            Box(Modifier.fillMaxSize().padding(horizontal = 10.dp), Alignment.CenterStart) {
                // The hint shows only while the value is empty, and it comes before field() so the
                // input and cursor draw on top of it.
                if (value.isEmpty()) Label(hint, size = 13.sp, color = ink.mute)
                field()
            }
        },
    )
}

@Composable
private fun Pick(name: String, on: Boolean, onClick: () -> Unit) {
    val ink = LocalInk.current
    // The selected pick is disabled, so tapping the current one never calls onClick again.
    Box(
        Modifier
            .height(30.dp)
            .press(radius = 6.dp, role = Role.Tab, disabled = on, onClick = onClick)
            .drawBehind {
                if (on) {
                    // The 2dp underline runs along the bottom edge at size.height and appears only
                    // on the selected pick.
                    drawLine(ink.ink, Offset(0f, size.height), Offset(size.width, size.height), 2.dp.toPx())
                }
            }
            .padding(horizontal = 2.dp),
        Alignment.Center,
    ) {
        Label(
            name, size = 13.sp, color = if (on) ink.ink else ink.soft,
            weight = if (on) FontWeight.SemiBold else FontWeight.Normal,
        )
    }
}

private fun draft(draft: MutableState<NodeDraft>) = draft.value

/**
 * The whole draft is replaced at once, so anything reading this state sees one consistent value.
 */
private fun MutableState<NodeDraft>.set(value: NodeDraft) {
    this.value = value
}

// Switches the node type and resets security to the first one the type supports.
private fun MutableState<NodeDraft>.chooseType(type: String) {
    set(draft(this).copy(type = type, security = NodeForm.securities(type).firstOrNull() ?: "tls"))
}
