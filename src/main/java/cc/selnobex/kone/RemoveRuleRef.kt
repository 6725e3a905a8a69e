/*
 * Binds one AppModel; invoke passes its Int argument through to removeRule.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

internal class RemoveRuleRef(private val receiver: AppModel) : Function1<Int, Unit> {
    override fun invoke(p1: Int) = (receiver as AppModel).removeRule(p1)
}
