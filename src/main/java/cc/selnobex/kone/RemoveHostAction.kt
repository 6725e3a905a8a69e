/*
 * Forwards the Host chosen in UI code to AppModel.removeHost unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.shared.Host

internal class RemoveHostAction(private val model: AppModel) : (Host) -> Unit {
    override fun invoke(host: Host): Unit = model.removeHost(host)
}
