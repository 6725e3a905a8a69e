package cc.selnobex.kone

import androidx.compose.ui.window.FrameWindowScope
import java.awt.Dimension

/** Keeps the window from being made smaller than MINIMUM. */
internal suspend fun setMinimumWindowSize(scope: FrameWindowScope) {
    // The dp values are truncated to whole pixels, e.g. 480.9 becomes 480.
    scope.window.minimumSize = Dimension(MINIMUM.width.value.toInt(), MINIMUM.height.value.toInt())
}
