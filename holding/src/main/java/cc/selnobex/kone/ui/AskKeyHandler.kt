package cc.selnobex.kone.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/** Enter 或小键盘 Enter 按下时提交,并吃掉该按键。 */
private class AskKeyHandler(
    private val running: Boolean,
    private val onAsk: (String) -> Boolean,
    private val name: MutableState<String>,
    private val wrong: MutableState<Boolean>,
) : (KeyEvent) -> Boolean {
    override fun invoke(e: KeyEvent): Boolean {
        // Only KeyDown submits, so one press submits once; the Enter KeyUp returns false and
        // passes on.
        val handled = e.type == KeyEventType.KeyDown && (e.key == Key.Enter || e.key == Key.NumPadEnter)
        if (handled) askGo(running, onAsk, name, wrong)
        return handled
    }
}
