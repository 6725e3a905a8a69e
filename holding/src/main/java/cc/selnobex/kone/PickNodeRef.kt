package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 must match Function1; the descriptor records pickNode's String parameter.
 */
internal class PickNodeRef(model: AppModel) :
    FunctionReferenceImpl(1, model, AppModel::class.java, "pickNode", "pickNode(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as AppModel).pickNode(p1)
}
