/*
 * Passes a Boolean toggle value straight to AppModel.setIpv6.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class SetIpv6Action(private val model: AppModel) : (Boolean) -> Unit {
    override fun invoke(on: Boolean): Unit = model.setIpv6(on)
}
