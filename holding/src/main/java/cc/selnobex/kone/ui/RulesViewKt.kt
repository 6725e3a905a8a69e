package cc.selnobex.kone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Tab-style pill with an optional flag and a title; filled with the ink colour when on.
@Composable
private fun Pill(title: String, flag: String?, on: Boolean, onClick: () -> Unit) {
    val t = LocalInk.current
    // Radius 14dp is half the 28dp height, so the ends are fully round; clipping comes before the
    // background so the fill follows that shape, and padding comes after press so the whole pill
    // responds.
    Row(
        Modifier
            .height(28.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(if (on) t.ink else t.press)
            .press(role = Role.Tab, selected = on, onClick = onClick)
            .padding(horizontal = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null flag adds no child, so no 7dp gap is left before the title.
        flag?.let { Flag(it, 16.dp, 11.dp) }
        // When on, the text uses paper so it stays readable on the ink fill.
        Label(title, 12.sp, if (on) t.paper else t.ink)
    }
}
