package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

internal class RemoveRuleRef(model: AppModel) :
    FunctionReferenceImpl(1, model, AppModel::class.java, "removeRule", "removeRule(I)V", 0), Function1<Int, Unit> {
    /**
     * p1 arrives boxed as Int and is unboxed for removeRule's int parameter.
     */
    override fun invoke(p1: Int) = (receiver as AppModel).removeRule(p1)
}
