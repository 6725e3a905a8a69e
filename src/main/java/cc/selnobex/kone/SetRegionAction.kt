/*
 * Passes a region code string straight to AppModel.setRegion.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class SetRegionAction(private val model: AppModel) : (String) -> Unit {
    override fun invoke(code: String): Unit = model.setRegion(code)
}
