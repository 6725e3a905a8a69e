package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The receiver is fixed at construction, so every call reaches this model.
 */
internal class UseOwnNodesRef(model: AppModel) :
    FunctionReferenceImpl(0, model, AppModel::class.java, "useOwnNodes", "useOwnNodes()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as AppModel).useOwnNodes()
}
