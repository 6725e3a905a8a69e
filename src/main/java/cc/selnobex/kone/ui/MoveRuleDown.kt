/*
 * Binds a rule index, so invoking calls onMoveRule with false for that index.
 */
package cc.selnobex.kone.ui

internal class MoveRuleDown(private val actions: RulesActions, private val index: Int) : () -> Unit {
    override operator fun invoke() {
        actions.onMoveRule(index, false)
    }
}
