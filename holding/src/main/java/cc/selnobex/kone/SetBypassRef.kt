package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit
import kotlin.jvm.functions.Function2
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Argument order follows the descriptor: the String first, then the Boolean flag.
 */
internal class SetBypassRef(model: AppModel) :
    FunctionReferenceImpl(2, model, AppModel::class.java, "setBypass", "setBypass(Ljava/lang/String;Z)V", 0), Function2<String, Boolean, Unit> {
    override fun invoke(p1: String, p2: Boolean) = (receiver as AppModel).setBypass(p1, p2)
}
