package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Content box of the add-site row: shows a placeholder hint while the field is empty.
@Composable
private fun addSiteContent(ink: Ink, text: MutableState<String>, field: @Composable () -> Unit) {
  Box(Modifier.fillMaxSize(), contentAlignment = Alignment.CenterStart) {
    if (text.value.isEmpty()) {
      Label("example.com", 13.sp, ink.soft)
    }
    // Drawn after the hint, so the field stacks on top of it inside the Box.
    field()
  }
}

// Draws a thin bar along the bottom edge of a selected choice.
private fun DrawScope.drawChoice(on: Boolean, ink: Ink) {
  if (on) {
    // The top is height minus the bar's own 2dp, so the bar ends at the bottom edge; at density 2
    // and height 40px it spans 36–40px.
    drawRect(
        color = ink.ink,
        topLeft = Offset(0f, size.height - 2.dp.toPx()),
        size = Size(size.width, 2.dp.toPx()),
    )
  }
}
