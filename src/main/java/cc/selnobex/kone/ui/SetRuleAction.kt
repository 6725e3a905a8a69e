/*
 * Applies a chosen action string to one rule after clearing the shared selected index.
 */
package cc.selnobex.kone.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import cc.selnobex.kone.shared.Rule

internal class SetRuleAction(
    private val rule: Rule,
    private val actions: RulesActions,
    private val index: Int,
    private val changingDelegate: MutableState<Int?>
) : (String) -> Unit {
    override operator fun invoke(it: String) {
        var changingIndex by changingDelegate
        changingIndex = null
        // The index is cleared even when the choice matches the captured rule's action, and a
        // matching choice skips onSetAction.
        if (it != rule.action) {
            actions.onSetAction(index, it)
        }
    }
}
