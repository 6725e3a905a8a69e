package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

internal class MoveRuleRef(model: AppModel) :
    FunctionReferenceImpl(2, model, AppModel::class.java, "moveRule", "moveRule(IZ)V", 0), Function2<Int, Boolean, Unit> {
    /**
     * Parameter order is index then Boolean, matching the descriptor (IZ)V.
     */
    override fun invoke(p1: Int, p2: Boolean) = (receiver as AppModel).moveRule(p1, p2)
}
