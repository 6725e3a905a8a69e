/*
 * Forwards a node name from UI callbacks to AppModel.pickNode unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class PickNodeAction(private val model: AppModel) : (String) -> Unit {
    override fun invoke(name: String): Unit = model.pickNode(name)
}
