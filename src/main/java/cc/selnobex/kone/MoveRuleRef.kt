package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

internal class MoveRuleRef(private val receiver: AppModel) : Function2<Int, Boolean, Unit> {
    /**
     * Parameter order is index then Boolean, as moveRule takes them.
     */
    override fun invoke(p1: Int, p2: Boolean) = (receiver as AppModel).moveRule(p1, p2)
}
