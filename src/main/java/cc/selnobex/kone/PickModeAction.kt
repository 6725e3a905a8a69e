/*
 * Forwards a mode string from UI callbacks to AppModel.pickMode unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class PickModeAction(private val model: AppModel) : (String) -> Unit {
    override fun invoke(mode: String): Unit = model.pickMode(mode)
}
