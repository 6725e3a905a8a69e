/*
 * Toggles a shared selected-row index between this row's index and null.
 */
package cc.selnobex.kone.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

internal class ChangingToggle(private val index: Int, private val changingDelegate: MutableState<Int?>) :
    () -> Unit {
    override operator fun invoke() {
        var changingIndex by changingDelegate
        // Example: with index 3, a state of 3 becomes null, and a state of null or 5 becomes 3.
        changingIndex = if (changingIndex == index) null else index
    }
}
