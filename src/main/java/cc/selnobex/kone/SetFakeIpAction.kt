/*
 * Passes a Boolean toggle value straight to AppModel.setFakeIp.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class SetFakeIpAction(private val model: AppModel) : (Boolean) -> Unit {
    override fun invoke(on: Boolean): Unit = model.setFakeIp(on)
}
