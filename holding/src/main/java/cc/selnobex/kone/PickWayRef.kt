package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Renaming pickWay requires updating both the name and the descriptor string.
 */
internal class PickWayRef(model: AppModel) :
    FunctionReferenceImpl(1, model, AppModel::class.java, "pickWay", "pickWay(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as AppModel).pickWay(p1)
}
