/*
 * Forwards the NameServer chosen in UI code to AppModel.removeNameServer without changing it.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.shared.NameServer

internal class RemoveNameServerAction(private val model: AppModel) : (NameServer) -> Unit {
    override fun invoke(nameServer: NameServer): Unit = model.removeNameServer(nameServer)
}
