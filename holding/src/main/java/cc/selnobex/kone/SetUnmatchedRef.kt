package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver is fixed at construction, so every call reaches that model.
 */
internal class SetUnmatchedRef(model: AppModel) :
    FunctionReferenceImpl(1, model, AppModel::class.java, "setUnmatched", "setUnmatched(Z)V", 0), Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) = (receiver as AppModel).setUnmatched(p1)
}
