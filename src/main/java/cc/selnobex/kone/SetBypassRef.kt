package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

/**
 * Argument order follows setBypass: the String first, then the Boolean flag.
 */
internal class SetBypassRef(private val receiver: AppModel) : Function2<String, Boolean, Unit> {
    override fun invoke(p1: String, p2: Boolean) = (receiver as AppModel).setBypass(p1, p2)
}
