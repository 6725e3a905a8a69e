/*
 * Shows a command palette as a dimmed overlay with a search field and a list of matching commands,
 * filtered and ordered by rank. Each recomposition calls the supplied commands function with the
 * current query and passes the result through rank, which keeps at most eight entries. The query
 * and the highlighted row index are state owned by Palette; typing resets the highlight to the
 * first row. Arrow keys move the highlight, and Enter or a row click closes the palette before the
 * command runs; Escape or a click on the backdrop only closes it.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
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
import cc.selnobex.kone.i18n.tr

/**
 * Keeps the commands whose title or detail hold every word of the query,
 * best first, at most [most] of them. An empty query keeps the first [most]
 * in their given order.
 */
internal fun rank(commands: List<Command>, query: String, most: Int = 8):
    List<Command> {
  // Splits on runs of whitespace after trimming, so a query of only spaces yields no terms and
  // takes the early return.
  val terms = query.trim().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
  if (terms.isEmpty()) return commands.take(most)
  return commands
    .mapIndexedNotNull { index, c ->
      val title = c.title.lowercase()
      // Title and detail are joined with a space, so a term must sit inside one of them to match,
      // not across the join.
      val hay = "$title ${c.detail.lowercase()}"
      // Any missing term drops the command; terms may match in any order and may overlap.
      if (terms.any { it !in hay }) return@mapIndexedNotNull null
      // A word that starts the title beats one on a word boundary, which
      // beats one buried inside the title; a word found only in the detail
      // counts least. Earlier entries win ties.
      val score =
          terms.sumOf { t ->
            when {
              title.startsWith(t) -> 4
              // A boundary is the title start, whitespace, a middle dot, a colon or an open
              // parenthesis; Regex.escape keeps the term literal. For "op pa" against title "Open
              // page", "op" starts the title for 4 and "pa" follows a space for 3, giving 7.
              title.contains(Regex("""(^|[\s·:(])${Regex.escape(t)}""")) -> 3
              t in title -> 2
              else -> 1
            }
          }
      // The original index is kept so the sort can break equal scores by input order.
      Triple(c, score, index)
    }
    .sortedWith(compareByDescending<Triple<Command, Int, Int>> { it.second }.thenBy { it.third })
    .take(most)
    .map { it.first }
}

@Composable
fun Palette(commands: (String) -> List<Command>, onClose: () -> Unit) {
  val ink = LocalInk.current
  // Query and highlighted row survive recomposition but are reset when the palette leaves
  // composition.
  var query by remember { mutableStateOf("") }
  var chosen by remember { mutableStateOf(0) }
  // Recomputed on every recomposition, so the list always reflects the current query.
  val shown = rank(commands(query), query)
  val focus = remember { FocusRequester() }

  // The backdrop closes the palette on any click that reaches it, with no ripple.
  Box(
      Modifier.fillMaxSize()
          .background(ink.ink.copy(alpha = 0.18f))
          .clickable(
              remember { MutableInteractionSource() }, indication = null, onClick = onClose
          ),
      Alignment.TopCenter,
  ) {
    // The panel's own no-op click handler consumes clicks inside it, so they never reach the
    // backdrop and close the palette.
    Column(
        Modifier.padding(top = 96.dp)
            .width(560.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(ink.paper)
            .clickable(
                remember { MutableInteractionSource() }, indication = null, onClick = {}
            )
            .padding(vertical = 10.dp)
    ) {
      // Keys are taken before the field sees them — arrows, enter and escape
      // must not also move the caret or blur the field.
      val onKey =
          remember(shown, onClose) {
            { event: KeyEvent ->
              if (event.type != KeyEventType.KeyDown) {
                // Key-up and other event types are not consumed, so the field still receives them.
                false
              } else
                  when (event.key) {
                    Key.Escape -> {
                      onClose()
                      true
                    }

                    Key.DirectionDown -> {
                      // Wraps around: with three rows, moving down from index 2 returns to 0.
                      if (shown.isNotEmpty()) chosen = (chosen + 1) % shown.size
                      true
                    }

                    Key.DirectionUp -> {
                      // Adding the size before the modulo avoids a negative index: from 0 with
                      // three rows, (0 - 1 + 3) % 3 = 2.
                      if (shown.isNotEmpty()) chosen = (chosen - 1 + shown.size) % shown.size
                      true
                    }

                    Key.Enter,
                    Key.NumPadEnter -> {
                      // getOrNull makes Enter a no-op when nothing matches; the key is still
                      // consumed.
                      shown.getOrNull(chosen)?.let {
                        onClose()
                        it.run()
                      }
                      true
                    }

                    else -> false
                  }
            }
          }

      // Resetting chosen on every edit keeps the highlight on the first row of the new list
      // instead of pointing past its end.
      BasicTextField(
          value = query,
          onValueChange = {
            query = it
            chosen = 0
          },
          modifier =
              Modifier.fillMaxWidth()
                  .padding(horizontal = 18.dp)
                  .height(40.dp)
                  .focusRequester(focus)
                  .onPreviewKeyEvent(onKey)
                  .hairline(ink.hair, bottom = true),
          textStyle = TextStyle(color = ink.ink, fontSize = 15.sp, fontFamily = Fonts.ui),
          singleLine = true,
          cursorBrush = SolidColor(ink.ink),
          decorationBox = { inner ->
            Box(Modifier.fillMaxSize(), Alignment.CenterStart) {
              // The hint is drawn beneath the field's text only while the query is empty.
              if (query.isEmpty()) Label(tr("A command, a node, a page or a site"), 15.sp, ink.soft)
              inner()
            }
          },
      )

      Spacer(Modifier.height(6.dp))
      // The footer hint below still shows when nothing matches.
      if (shown.isEmpty())
          Label(
              tr("Nothing fits"),
              13.sp,
              ink.soft,
              modifier = Modifier.padding(horizontal = 18.dp, vertical = 10.dp),
          )
      // Each row's click handler is remembered per command so it is not rebuilt on every
      // recomposition.
      shown.forEachIndexed { i, c ->
        val onClick =
            remember(c, onClose) {
              {
                onClose()
                c.run()
              }
            }
        Row(
            Modifier.fillMaxWidth()
                .height(38.dp)
                .background(if (i == chosen) ink.press else ink.paper)
                .press(
                    onClick = onClick,
                )
                .padding(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
          Label(
              c.title,
              14.sp,
              weight = if (i == chosen) FontWeight.SemiBold else FontWeight.Normal,
          )
          // The weighted spacer pushes the detail text to the right edge of the row.
          Spacer(Modifier.weight(1f))
          if (c.detail.isNotEmpty()) Label(c.detail, 12.sp, ink.soft)
        }
      }

      Row(
          Modifier.fillMaxWidth().padding(horizontal = 18.dp, vertical = 6.dp),
          horizontalArrangement = Arrangement.End,
          verticalAlignment = Alignment.Top,
      ) { Label(tr("↑↓ choose · Enter do · Esc close"), 11.sp, ink.soft) }
    }
  }
  // Runs once when the palette first appears, after the focus requester is attached to the field,
  // so typing goes straight to the query.
  LaunchedEffect(Unit) { focus.requestFocus() }
}
