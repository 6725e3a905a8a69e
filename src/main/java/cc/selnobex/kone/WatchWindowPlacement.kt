package cc.selnobex.kone

import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.window.WindowState
import cc.selnobex.kone.app.Preferences
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.drop

/**
 * Saves where the window is as it moves. The first value is skipped, and changes are debounced by
 * a second so a drag only saves the place it stops on.
 */
internal suspend fun watchWindowPlacement(window: WindowState, preferences: Preferences) {
    // The first value is the state at start, not a move, so drop(1) keeps startup from saving it.
    snapshotFlow { Triple(window.position, window.size, window.placement) }
        .drop(1)
        .debounce(1_000)
        .collect(PlacementSaver(preferences))
}
