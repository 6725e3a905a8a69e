package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound to one model; a reference built on another model never compares equal.
 */
internal class RemoveSiteRef(model: AppModel) :
    FunctionReferenceImpl(1, model, AppModel::class.java, "removeSite", "removeSite(Ljava/lang/String;)V", 0), Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as AppModel).removeSite(p1)
}
