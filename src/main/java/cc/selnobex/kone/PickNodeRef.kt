/*
 * Holds a single AppModel for its lifetime and forwards every invoke's String to its pickNode.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

/**
 * Function1 matches pickNode's String parameter.
 */
internal class PickNodeRef(private val receiver: AppModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as AppModel).pickNode(p1)
}
