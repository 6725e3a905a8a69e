/*
 * Draws one row of a connections table in Compose: the program, the target, the route, the down
 * and up traffic, and buttons for that row. ConnectionItem sets fixed-width columns around one
 * flexible target column. Its pressable boxes get click handlers from three small factory
 * functions, which wrap the row's data in action objects built on ToolsActions. Each handler is
 * remembered under its inputs, so a recomposition with the same inputs keeps the same handler.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cc.selnobex.kone.core.CoreConnection
import cc.selnobex.kone.core.KoneConfig
import cc.selnobex.kone.i18n.tr
import cc.selnobex.kone.shared.UserInfo
import androidx.compose.foundation.text.BasicText
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.TextUnit

/**
 * The LazyItemScope receiver means this can only be called from a lazy list item; bypass holds the
 * process names already routed directly.
 */
@Composable
internal fun LazyItemScope.ConnectionItem(c: CoreConnection, ink: Ink, actions: ToolsActions, bypass: List<String>) {
  Row(
    Modifier.fillMaxWidth().heightIn(min = 40.dp).hairline(ink.hair, bottom = true).padding(vertical = 6.dp),
    horizontalArrangement = Arrangement.spacedBy(16.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // A connection without a program shows a dash.
    Box(Modifier.width(170.dp)) { Wrapped(c.program ?: "—", size = 13.sp, color = ink.ink) }
    Row(Modifier.weight(1f), horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
      Box(Modifier.weight(1f)) { Wrapped(c.target, size = 13.sp, color = ink.ink) }
      KoneConfig.site(c.target)?.removePrefix("www.")?.let { site ->
        val straight = c.via != "direct"
        Box(
          Modifier.height(28.dp).press(
            bleed = 4.dp,
            onClick = remember(actions, site, straight) { siteClick(actions, site, straight) },
          ),
          contentAlignment = Alignment.Center,
        ) { Label(if (straight) tr("Straight out") else tr("Via node"), size = 11.sp, color = ink.soft) }
      }
    }
    Column(Modifier.width(150.dp)) {
      // Only the route name "direct" is translated; any other route name is shown as it is, with
      // the optional reason below it in fainter ink.
      Wrapped(if (c.via == "direct") tr("Direct") else c.via, size = 13.sp, color = ink.soft)
      c.why?.let { Wrapped(it, size = 11.sp, color = ink.soft.copy(alpha = 0.75f)) }
    }
    Row(Modifier.width(96.dp), horizontalArrangement = Arrangement.End) {
      Label("↓ ${UserInfo.size(c.down)}", size = 12.sp, color = ink.soft, tabular = true)
    }
    Row(Modifier.width(90.dp), horizontalArrangement = Arrangement.End) {
      Label("↑ ${UserInfo.size(c.up)}", size = 12.sp, color = ink.soft, tabular = true)
    }
    Row(Modifier.width(96.dp), horizontalArrangement = Arrangement.spacedBy(14.dp, Alignment.End), verticalAlignment = Alignment.CenterVertically) {
      // Executables that are not bypassed yet can be switched to a direct route
      val process = c.program?.takeIf { it.endsWith(".exe", ignoreCase = true) }
      // Only names ending in ".exe" in any case, and not already in bypass, get the button;
      // "App.EXE" is hidden when bypass holds "app.exe".
      if (process != null && bypass.none { it.equals(process, ignoreCase = true) }) {
        Box(
          Modifier.height(28.dp).press(
            bleed = 6.dp,
            onClick = remember(actions, process) { directClick(actions, process) },
          ),
          contentAlignment = Alignment.Center,
        ) { Label(tr("Connect directly"), size = 12.sp, color = ink.soft) }
      }
      Box(
        Modifier.height(28.dp).press(
          bleed = 6.dp,
          label = tr("Close this connection"),
          onClick = remember(actions, c) { closeClick(actions, c) },
        ),
        contentAlignment = Alignment.Center,
      ) { Label("×", size = 15.sp, color = ink.soft) }
    }
  }
}

/**
 * Each factory returns a callable action object, and what it captures matches the remember keys
 * used for it above.
 */
private fun siteClick(actions: ToolsActions, site: String, straight: Boolean): () -> Unit {
  return ConnectionSendSiteAction(actions, site, straight)
}

private fun directClick(actions: ToolsActions, process: String): () -> Unit {
  return ConnectionBypassAction(actions, process)
}

private fun closeClick(actions: ToolsActions, connection: CoreConnection): () -> Unit {
  return ConnectionCloseAction(actions, connection)
}

/** Text in the UI font that wraps onto as many lines as it needs. */
@Composable
private fun Wrapped(text: String, size: TextUnit, color: Color) =
  BasicText(text, style = TextStyle(color = color, fontSize = size, fontFamily = Fonts.ui))
