package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.shared.Rule
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Returns addRule's Boolean; the descriptor holds Rule's package path, which must track moves.
 */
internal class AddRuleRef(model: AppModel) :
    FunctionReferenceImpl(1, model, AppModel::class.java, "addRule", "addRule(Lcc/selnobex/kone/shared/Rule;)Z", 0),
    Function1<Rule, Boolean> {
    override fun invoke(p1: Rule) = (receiver as AppModel).addRule(p1)
}
