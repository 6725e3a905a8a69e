package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Zero arity and a ()V descriptor match the no-argument Function0 callback.
 */
internal class CancelNodeRef(model: AppModel) :
    FunctionReferenceImpl(0, model, AppModel::class.java, "cancelNode", "cancelNode()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as AppModel).cancelNode()
}
