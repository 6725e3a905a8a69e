package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Accepts null; JVM descriptors omit nullability, so Ljava/lang/String; also covers String?.
 */
internal class CloseConnectionRef(model: AppModel) :
    FunctionReferenceImpl(1, model, AppModel::class.java, "closeConnection", "closeConnection(Ljava/lang/String;)V", 0), Function1<String?, Unit> {
    override fun invoke(p1: String?) = (receiver as AppModel).closeConnection(p1)
}
