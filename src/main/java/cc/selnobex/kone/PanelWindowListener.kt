/*
 * Hides the panel whenever its AWT window is deactivated, and records the wall-clock time in
 * milliseconds in panelClosedAt so readers of that state can tell when it closed.
 */
package cc.selnobex.kone

import androidx.compose.runtime.MutableState

import java.awt.event.WindowAdapter
import java.awt.event.WindowEvent

class PanelWindowListener internal constructor(
    private val panel: MutableState<Boolean>,
    private val panelClosedAt: MutableState<Long>,
) : WindowAdapter() {
    override fun windowDeactivated(event: WindowEvent?) {
        panel.value = false
        panelClosedAt.value = System.currentTimeMillis()
    }
}
