/*
 * Binds one AppModel into a function that passes each Boolean on to setUnmatched.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

internal class SetUnmatchedRef(private val receiver: AppModel) : Function1<Boolean, Unit> {
    override fun invoke(p1: Boolean) = (receiver as AppModel).setUnmatched(p1)
}
