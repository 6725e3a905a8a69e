package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Two instances built on the same model compare equal as function references.
 */
internal class TestSpeedRef(model: AppModel) :
    FunctionReferenceImpl(1, model, AppModel::class.java, "testSpeed", "testSpeed(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as AppModel).testSpeed(p1)
}
