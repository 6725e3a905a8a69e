package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class AddNodeRef(model: AppModel) :
    FunctionReferenceImpl(0, model, AppModel::class.java, "addNode", "addNode()V", 0), Function0<Unit> {
    /**
     * The cast cannot fail, since the constructor only accepts an AppModel receiver.
     */
    override fun invoke() = (receiver as AppModel).addNode()
}
