/*
 * Wraps an AppModel as a one-argument function that sends each String to removeSite.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

/**
 * Bound to one model.
 */
internal class RemoveSiteRef(private val receiver: AppModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as AppModel).removeSite(p1)
}
