package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Arity 1 must agree with Function1 and pickMode's single String parameter.
 */
internal class PickModeRef(model: AppModel) :
    FunctionReferenceImpl(1, model, AppModel::class.java, "pickMode", "pickMode(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as AppModel).pickMode(p1)
}
