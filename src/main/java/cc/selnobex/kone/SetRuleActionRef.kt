package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

/**
 * The index comes first and the String second, as setRuleAction takes them.
 */
internal class SetRuleActionRef(private val receiver: AppModel) : Function2<Int, String, Unit> {
    override fun invoke(p1: Int, p2: String) = (receiver as AppModel).setRuleAction(p1, p2)
}
