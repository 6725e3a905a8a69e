/*
 * Adapts AppModel.addHost to a (String) -> Boolean callback and passes its result through
 * unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class AddHostAction(private val model: AppModel) : (String) -> Boolean {
    override fun invoke(host: String): Boolean = model.addHost(host)
}
