/*
 * Renders a log viewer in Compose that filters incoming lines by severity and by case-insensitive
 * search text, with toolbar controls to pause, copy and clear. LogView keeps the chosen level, the
 * query and an optional paused snapshot in remembered state. While paused, the snapshot replaces
 * the live lines as the filter's source. The filtered list feeds a LazyColumn that jumps to the
 * newest line whenever the list changes, unless paused. Action and Choice are small pressable
 * toolbar labels, and severity classifies each line by regex so filtering and colouring agree.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.selnobex.kone.i18n.tr

@Composable
fun LogView(
  lines: List<String>,
  onCopy: (List<String>) -> Unit = {},
  onClear: () -> Unit = {}
) {
  val ink = LocalInk.current
  // Any level other than All keeps lines whose severity is at least its ordinal; an ordinal of 1,
  // for example, keeps both warnings and errors.
  var level by remember { mutableStateOf(LogLevel.All) }
  var query by remember { mutableStateOf("") }
  // Null while live; while paused it holds a copy of lines, so lines that arrive later do not
  // change what is shown.
  var held by remember { mutableStateOf<List<String>?>(null) }
  val source = held ?: lines
  // Keyed on source, level and query, so the list is recomputed when any of them changes; the
  // query is trimmed, so " err " finds "ERROR", and a blank query matches every line.
  val shown by remember(source, level, query) {
    derivedStateOf {
      val needle = query.trim()
      source.filter { line ->
        val bySeverity = level == LogLevel.All || severity(line) >= level.ordinal
        bySeverity && (needle.isEmpty() || line.contains(needle, true))
      }
    }
  }
  // Starting at the last index opens the list at the bottom; coerceAtLeast keeps an empty list at
  // index 0 instead of -1.
  val listState = rememberLazyListState(
    initialFirstVisibleItemIndex = (shown.size - 1).coerceAtLeast(0)
  )
  // Runs again when the filtered list or the pause state changes, and scrolls only when live,
  // non-empty and not already on the newest line; with 50 lines and visible index 49 showing, it
  // does nothing.
  LaunchedEffect(shown, held) {
    val newest = shown.size - 1
    val atNewest = listState.firstVisibleItemIndex == newest ||
      listState.layoutInfo.visibleItemsInfo.lastOrNull()?.index == newest
    if (newest >= 0 && held == null && !atNewest) listState.scrollToItem(newest)
  }
  Column(
    Modifier.fillMaxSize().padding(horizontal = 40.dp, vertical = 26.dp)
  ) {
    // An empty snapshot taken while paused is not bare, so the toolbar and its Resume action stay
    // reachable.
    val bare = lines.isEmpty() && held == null
    if (!bare) {
      FlowRow(
        Modifier.fillMaxWidth().padding(bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp)
      ) {
        BasicTextField(
          value = query,
          onValueChange = { query = it },
          modifier = Modifier.width(220.dp).height(32.dp)
            .hairline(ink.hair, bottom = true, width = 1.5.dp),
          textStyle = TextStyle(color = ink.ink, fontSize = 13.sp, fontFamily = Fonts.ui),
          singleLine = true,
          cursorBrush = SolidColor(ink.ink),
          decorationBox = { field ->
            Box(Modifier.fillMaxSize(), Alignment.CenterStart) {
              if (query.isEmpty()) Label(tr("Search"), 13.sp, ink.soft)
              field()
            }
          }
        )
        LogLevel.entries.forEach { item ->
          Choice(item.title, item == level) { level = item }
        }
        Action(tr(if (held == null) "Pause" else "Resume"), ink.soft) {
          // Pausing freezes a copy of the current lines; resuming drops it and returns to the live
          // list.
          held = if (held == null) lines.toList() else null
        }
        // Copy passes only the filtered lines, not everything logged.
        Action(tr("Copy")) { onCopy(shown) }
        // Clear also resumes, otherwise the frozen snapshot would stay on screen after the log is
        // cleared.
        Action(tr("Clear"), ink.soft) { held = null; onClear() }
      }
    }
    if (bare) {
      EmptyState(
        tr("Nothing logged yet"),
        "What KOne and the connection do appears here as it happens: warnings in amber, errors in red.",
        Glyphs.log
      )
      return@Column
    }
    // The log has lines, but the filters exclude them all; the hint mentions All only when a
    // severity filter is active.
    if (shown.isEmpty()) {
      EmptyState(
        tr("No lines match"),
        if (level == LogLevel.All) "Try fewer words." else "Try fewer words, or All."
      )
      return@Column
    }
    Box(Modifier.fillMaxSize().fadingEdges(listState, ink.paper)) {
      LazyColumn(
        Modifier.fillMaxSize(), state = listState,
        contentPadding = PaddingValues(end = ROOM)
      ) {
        items(shown) { line ->
          val tone = when (severity(line)) {
            2 -> NodeWeather.Cut.ink(ink.dark)
            1 -> NodeWeather.Mist.ink(ink.dark)
            else -> ink.soft
          }
          Text(
            line,
            modifier = Modifier.fillMaxWidth().padding(vertical = 1.dp),
            color = tone, fontFamily = Fonts.mono, fontSize = 12.sp, lineHeight = 18.sp,
            maxLines = 3, overflow = TextOverflow.Ellipsis
          )
        }
      }
      InkScrollbar(listState, Modifier.align(Alignment.TopEnd))
    }
  }
}

@Composable
private fun Action(text: String, color: Color = LocalInk.current.ink, onClick: () -> Unit) {
  val ink = LocalInk.current
  Box(
    Modifier.height(34.dp)
      .press(
        corner = 8.dp,
        onClick = onClick
      ),
    Alignment.Center
  ) {
    // Only the default ink colour gets semibold, so actions passed ink.soft, such as Pause and
    // Clear, render at normal weight.
    Label(text, 14.sp, color, if (color == ink.ink) FontWeight.SemiBold else FontWeight.Normal)
  }
}

@Composable
private fun Choice(name: String, on: Boolean, onClick: () -> Unit) {
  val ink = LocalInk.current
  Box(
    Modifier.height(32.dp)
      .press(
        corner = 6.dp,
        role = Role.Tab,
        selected = on,
        onClick = onClick
      )
      .drawBehind {
        // The selected choice draws a 2 dp underline along the bottom edge of its box.
        if (on) drawRect(
          ink.ink, Offset(0f, size.height - 2.dp.toPx()),
          Size(size.width, 2.dp.toPx())
        )
      }
      .padding(horizontal = 2.dp),
    Alignment.Center
  ) {
    Label(
      name, 13.sp, if (on) ink.ink else ink.soft,
      if (on) FontWeight.SemiBold else FontWeight.Normal
    )
  }
}

/**
 * The word boundaries match "WARN" on its own but not inside "WARNING".
 */
private val warningLevel = Regex("\\bWARN\\b")

private val errorLevel = Regex("\\b(ERROR|FATAL|PANIC)\\b")

// Rough level of a log line: 2 for errors, 1 for warnings, 0 for the rest.
fun severity(line: String): Int = when {
  // Errors are checked first, so a line containing both ERROR and WARN counts as 2.
  errorLevel.containsMatchIn(line) -> 2
  warningLevel.containsMatchIn(line) -> 1
  else -> 0
}
