package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Returns the Boolean from addSubscription, as the descriptor's trailing Z records.
 */
internal class AddSubscriptionRef(model: AppModel) :
    FunctionReferenceImpl(1, model, AppModel::class.java, "addSubscription", "addSubscription(Ljava/lang/String;)Z", 0),
    Function1<String, Boolean> {
    override fun invoke(p1: String) = (receiver as AppModel).addSubscription(p1)
}
