/*
 * Binds one AppModel into a one-argument function that hands each Rule to addRule.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.shared.Rule

/**
 * Returns addRule's Boolean.
 */
internal class AddRuleRef(private val receiver: AppModel) : Function1<Rule, Boolean> {
    override fun invoke(p1: Rule) = (receiver as AppModel).addRule(p1)
}
