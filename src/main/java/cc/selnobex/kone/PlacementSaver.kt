/*
 * Flow collector that turns each triple of window position, size and placement into the
 * WindowPlace saved in Preferences, rounding dp values to whole numbers.
 */
package cc.selnobex.kone

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.window.WindowPlacement
import androidx.compose.ui.window.WindowPosition
import cc.selnobex.kone.app.Preferences
import cc.selnobex.kone.app.WindowPlace
import kotlinx.coroutines.flow.FlowCollector
import kotlin.math.roundToInt

internal class PlacementSaver(
    private val preferences: Preferences,
) : FlowCollector<Triple<WindowPosition, DpSize, WindowPlacement>> {
    override suspend fun emit(change: Triple<WindowPosition, DpSize, WindowPlacement>) {
        val (position, size, placement) = change
        // When the window is maximized, the last normal bounds are kept and only the flag is set;
        // if nothing has been saved yet, nothing is written.
        if (placement == WindowPlacement.Maximized) {
            preferences.window?.let { preferences.window = it.copy(maximized = true) }
            return
        }
        // Positions that are not absolute are not saved; an absolute x of 120.6 dp is stored as
        // 121.
        if (position is WindowPosition.Absolute) {
            preferences.window = WindowPlace(
                position.x.value.roundToInt(),
                position.y.value.roundToInt(),
                size.width.value.roundToInt(),
                size.height.value.roundToInt(),
                maximized = false,
            )
        }
    }
}
