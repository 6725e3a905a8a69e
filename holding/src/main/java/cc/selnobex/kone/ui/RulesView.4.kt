package cc.selnobex.kone.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import cc.selnobex.kone.shared.Categories
import cc.selnobex.kone.shared.Rule

// A rule matches when the trimmed query is empty or appears, case-insensitively, in its value,
// kind title, category title or action title.
private fun matches(rule: Rule, query: String): Boolean {
    // A whitespace-only query trims to empty, so it matches every rule.
    val q = query.trim()
    if (q.isEmpty()) return true
    // Null titles are dropped, such as the kind title when rule.kind is not in KINDS.
    return listOfNotNull(
        rule.value,
        KINDS.firstOrNull { it.first == rule.kind }?.second,
        Categories.title(rule.value),
        actionTitle(rule.action),
    ).any { it.contains(q, ignoreCase = true) }
}

@Composable
private fun Search(query: String, onChange: (String) -> Unit) {
    val ink = LocalInk.current
    // Escape clears the query only on key-down and consumes that event; key-up and other keys pass
    // through to the field.
    BasicTextField(
        value = query, onValueChange = onChange,
        singleLine = true,
        textStyle = TextStyle(ink.ink, 13.sp, fontFamily = Fonts.ui),
        cursorBrush = SolidColor(ink.ink),
        modifier = Modifier.width(200.dp).height(30.dp)
            .onPreviewKeyEvent { if (it.key == Key.Escape && it.type == KeyEventType.KeyDown) { onChange(""); true } else false }
            .hairline(ink.hair, bottom = true, width = 1.dp),
    ) { inner ->
        Row(Modifier.fillMaxSize().padding(horizontal = 9.dp),
            verticalAlignment = Alignment.CenterVertically) {
            // Weight takes the remaining width, keeping the clear glyph at the right edge.
            Box(Modifier.weight(1f)) {
                // The placeholder shares the Box with the field and appears only while the query
                // is empty.
                if (query.isEmpty()) Text("search rules", style = TextStyle(ink.dim, 13.sp))
                inner()
            }
            if (query.isNotEmpty()) {
                Text("×", Modifier.pressable { onChange("") },
                    color = ink.dim, style = TextStyle(ink.dim, 13.sp))
            }
        }
    }
}
