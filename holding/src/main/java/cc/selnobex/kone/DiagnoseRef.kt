package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

internal class DiagnoseRef(model: AppModel) :
    FunctionReferenceImpl(0, model, AppModel::class.java, "diagnose", "diagnose()V", 0), Function0<Unit> {
    /**
     * The cast cannot fail, because only an AppModel can be the receiver.
     */
    override fun invoke() = (receiver as AppModel).diagnose()
}
