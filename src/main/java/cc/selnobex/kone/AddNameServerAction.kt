/*
 * Wraps AppModel.addNameServer as a (String) -> Boolean callback and returns the model's Boolean
 * result as is.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class AddNameServerAction(private val model: AppModel) : (String) -> Boolean {
    override fun invoke(address: String): Boolean = model.addNameServer(address)
}
