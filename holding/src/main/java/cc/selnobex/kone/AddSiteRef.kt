package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor ends in Z, so callers receive addSite's Boolean result, not Unit.
 */
internal class AddSiteRef(model: AppModel) :
    FunctionReferenceImpl(2, model, AppModel::class.java, "addSite", "addSite(Ljava/lang/String;Z)Z", 0),
    Function2<String, Boolean, Boolean> {
    override fun invoke(p1: String, p2: Boolean) = (receiver as AppModel).addSite(p1, p2)
}
