/*
 * Binds a rule index, so invoking calls onMoveRule with true for that index.
 */
package cc.selnobex.kone.ui

internal class MoveRuleUp(private val actions: RulesActions, private val index: Int) : () -> Unit {
    override operator fun invoke() {
        actions.onMoveRule(index, true)
    }
}
