package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.node.NodeDraft
import kotlin.Unit
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * The descriptor holds NodeDraft's package path; moving that class means updating this string.
 */
internal class SaveNodeRef(model: AppModel) :
    FunctionReferenceImpl(1, model, AppModel::class.java, "saveNode", "saveNode(Lcc/selnobex/kone/node/NodeDraft;)V", 0), Function1<NodeDraft, Unit> {
    override fun invoke(p1: NodeDraft) = (receiver as AppModel).saveNode(p1)
}
