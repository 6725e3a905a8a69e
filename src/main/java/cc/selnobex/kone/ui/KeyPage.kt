/*
 * Draws the invitation-code entry screen over the Handscroll backdrop, reading everything it shows
 * from a KeyState and passing every user action back through callbacks. KeyView keeps no state of
 * its own. Typing goes to onKey, the paste button to onPaste, the main button and the keyboard Go
 * action to onStart, and the lower link to onOwnNodes. The busy and ready flags decide which
 * controls respond and how the main button looks, so the screen changes only when the caller
 * updates the state.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.i18n.tr

/**
 * The moving flag is passed straight to Handscroll. onOwnNodes defaults to an empty lambda, so the
 * own-nodes link is always shown and clickable but does nothing unless a handler is supplied.
 */
@Composable
fun KeyView(
    state: KeyState,
    onKey: (String) -> Unit,
    onPaste: () -> Unit,
    onStart: () -> Unit,
    moving: Boolean = true,
    onOwnNodes: () -> Unit = {},
) {
    val ink = LocalInk.current
    Box(Modifier.fillMaxSize()) {
        // Box stacks its children in order, so the backdrop is drawn first and the veil and form
        // sit above it.
        Handscroll(moving = moving)
        // Veil fading out to the right so the form stays readable over the backdrop
        Box(
            Modifier.width(620.dp).fillMaxHeight().background(
                Brush.horizontalGradient(
                    0f to ink.veil.copy(alpha = 0.96f),
                    0.62f to ink.veil.copy(alpha = 0.86f),
                    1f to ink.veil.copy(alpha = 0f),
                )))
        // The offset shifts the 380dp form to span roughly 72dp to 452dp. That keeps it inside the
        // 620dp veil, whose alpha is still 0.86 at 0.62 × 620 ≈ 384dp.
        Column(
            Modifier.offset(x = 72.dp).width(380.dp).fillMaxHeight(),
            verticalArrangement = Arrangement.spacedBy(40.dp, Alignment.CenterVertically),
        ) {
            Column {
                Label("KOne", 48.sp, weight = FontWeight.Bold,
                    letterSpacing = 0.48.sp, lineHeight = 1.05.em)
                Spacer(Modifier.height(10.dp))
                Label(tr("Enter an invitation code to begin"), 16.sp, ink.soft)
            }

            Column(verticalArrangement = Arrangement.spacedBy(22.dp)) {
                Column {
                    Label(tr("Invitation code"), 13.sp, ink.soft)
                    Row(
                        Modifier.padding(top = 6.dp).fillMaxWidth()
                            .hairline(ink.ink, bottom = true, width = 1.5.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // The field is controlled: each edit goes to onKey and appears only once
                        // the caller writes it back into state.key. It is disabled while busy so
                        // the code cannot change during activation. The Go action calls onStart
                        // only when ready, the same check that enables the main button.
                        BasicTextField(
                            value = state.key,
                            onValueChange = onKey,
                            enabled = !state.busy,
                            singleLine = true,
                            textStyle = TextStyle(color = ink.ink, fontSize = 17.sp,
                                fontFamily = Fonts.mono, letterSpacing = 0.04.em),
                            cursorBrush = SolidColor(ink.ink),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Go),
                            keyboardActions = KeyboardActions(onGo = { if (state.ready) onStart() }),
                            modifier = Modifier.weight(1f).height(46.dp)
                                .semantics { contentDescription = tr("Invitation code") },
                            decorationBox = { innerTextField ->
                                Box(contentAlignment = Alignment.CenterStart) { innerTextField() }
                            },
                        )
                        // The paste button shares the busy check with the field. How the pasted
                        // text reaches state is left entirely to onPaste.
                        Box(
                            Modifier.size(44.dp).clip(CircleShape)
                                .press(!state.busy, label = tr("Paste the invitation code"),
                                    onClick = onPaste),
                            contentAlignment = Alignment.Center,
                        ) { Glyph(Glyphs.paste, ink.ink, 20.dp, 1.7f) }
                    }
                    // This line is shown only when state.error is non-null. Its colour comes from
                    // NodeWeather.Cut for the current ink.dark value.
                    state.error?.let {
                        Label(it, 13.sp, NodeWeather.Cut.ink(ink.dark), modifier = Modifier.padding(top = 8.dp))
                    }
                }

                // The same shape is used for both clip and background so the fill follows the
                // clipped corners. A 25dp radius on a 50dp height gives fully rounded ends.
                val cta = RoundedCornerShape(25.dp)
                Box(
                    Modifier.fillMaxWidth().height(50.dp).clip(cta)
                        .background(if (state.ready) ink.ink else ink.press, cta)
                        .press(state.ready, state.ready, onClick = onStart),
                    contentAlignment = Alignment.Center,
                ) {
                    // While busy, the Busy label replaces the text whatever ready is. Otherwise
                    // the text colour follows ready, like the fill.
                    if (state.busy) Busy(tr("Activating"), 16.sp)
                    else Label(tr("Get started"), 16.sp,
                        color = if (state.ready) ink.paper else ink.soft,
                        weight = FontWeight.SemiBold, letterSpacing = 1.28.sp)
                }

                // The lower link is disabled while busy, the same check the paste button uses.
                Box(
                    Modifier.fillMaxWidth().height(44.dp)
                        .press(!state.busy, label = tr("Use my own nodes"),
                            onClick = onOwnNodes),
                    contentAlignment = Alignment.Center,
                ) { Label(tr("Use my own nodes"), 14.sp, ink.soft) }
            }
        }
    }
}
