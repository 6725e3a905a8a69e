/*
 * Builds the window shell: Frame puts a title bar above a content slot on the ink's paper colour,
 * with a one-dp hair border. WithRail puts the Rail beside the content for switching pages.
 */
package cc.selnobex.kone.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun Frame(titleBar: @Composable () -> Unit, content: @Composable () -> Unit) {
    val ink = LocalInk.current
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(ink.paper)
            .border(1.dp, ink.hair),
    ) {
        titleBar()
        // weight(1f) gives content whatever height the title bar leaves, so the title bar keeps
        // its natural size.
        Box(modifier = Modifier.weight(1f)) { content() }
    }
}

@Composable
fun WithRail(
    page: Page,
    onPage: (Page) -> Unit,
    pages: List<Page> = Page.entries,
    marked: Set<Page> = emptySet(),
    content: @Composable () -> Unit,
) {
    Row(modifier = Modifier.fillMaxSize()) {
        // By default the rail lists every Page entry and marks none.
        Rail(page, onPage, pages, marked)
        Box(modifier = Modifier.weight(1f)) { content() }
    }
}
