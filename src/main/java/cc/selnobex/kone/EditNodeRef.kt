/*
 * Binds one AppModel so invoke hands its String argument to editNode.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

internal class EditNodeRef(private val receiver: AppModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as AppModel).editNode(p1)
}
