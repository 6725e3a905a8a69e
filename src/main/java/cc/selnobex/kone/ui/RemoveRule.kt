/*
 * Binds a rule index, so invoking passes it to onRemoveRule.
 */
package cc.selnobex.kone.ui

internal class RemoveRule(private val actions: RulesActions, private val index: Int) : () -> Unit {
    override operator fun invoke() {
        actions.onRemoveRule(index)
    }
}
