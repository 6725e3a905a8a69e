package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Holds the model strongly, so the model lives as long as this reference.
 */
internal class TestAllRef(model: AppModel) :
    FunctionReferenceImpl(0, model, AppModel::class.java, "testAll", "testAll()V", 0), Function0<Unit> {
    override fun invoke() = (receiver as AppModel).testAll()
}
