/*
 * Forwards a tab string from UI callbacks to AppModel.pickTab unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class PickTabAction(private val model: AppModel) : (String) -> Unit {
    override fun invoke(tab: String): Unit = model.pickTab(tab)
}
