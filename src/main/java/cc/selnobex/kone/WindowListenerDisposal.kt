/*
 * Effect cleanup that removes the given listener from the scope's AWT window on disposal, so it
 * stops receiving window events.
 */
package cc.selnobex.kone

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.ui.window.FrameWindowScope
import java.awt.event.WindowListener

internal class WindowListenerDisposal(
    private val scope: FrameWindowScope,
    private val listener: WindowListener,
) : DisposableEffectResult {
    override fun dispose() = scope.window.removeWindowListener(listener)
}
