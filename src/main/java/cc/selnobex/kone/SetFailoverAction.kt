/*
 * Passes a Boolean toggle value straight to AppModel.setFailover.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class SetFailoverAction(private val model: AppModel) : (Boolean) -> Unit {
    override fun invoke(on: Boolean): Unit = model.setFailover(on)
}
