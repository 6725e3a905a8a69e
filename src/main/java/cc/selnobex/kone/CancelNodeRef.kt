package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

/**
 * Takes no arguments, so it matches the no-argument Function0 callback.
 */
internal class CancelNodeRef(private val receiver: AppModel) : Function0<Unit> {
    override fun invoke() = (receiver as AppModel).cancelNode()
}
