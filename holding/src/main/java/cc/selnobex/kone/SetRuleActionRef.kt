package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Descriptor order (ILjava/lang/String;) puts the index first and the String second.
 */
internal class SetRuleActionRef(model: AppModel) :
    FunctionReferenceImpl(2, model, AppModel::class.java, "setRuleAction", "setRuleAction(ILjava/lang/String;)V", 0),
    Function2<Int, String, Unit> {
    override fun invoke(p1: Int, p2: String) = (receiver as AppModel).setRuleAction(p1, p2)
}
