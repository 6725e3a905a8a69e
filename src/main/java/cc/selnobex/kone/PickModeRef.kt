package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

/**
 * Function1 agrees with pickMode's single String parameter.
 */
internal class PickModeRef(private val receiver: AppModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as AppModel).pickMode(p1)
}
