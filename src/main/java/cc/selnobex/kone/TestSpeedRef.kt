/*
 * Binds one AppModel so invoke passes its String argument to testSpeed.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

internal class TestSpeedRef(private val receiver: AppModel) : Function1<String, Unit> {
    override fun invoke(p1: String) = (receiver as AppModel).testSpeed(p1)
}
