/*
 * Binds one AppModel into a one-argument function that passes each NodeDraft to saveNode.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.node.NodeDraft
import kotlin.Unit

internal class SaveNodeRef(private val receiver: AppModel) : Function1<NodeDraft, Unit> {
    override fun invoke(p1: NodeDraft) = (receiver as AppModel).saveNode(p1)
}
