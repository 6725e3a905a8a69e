/*
 * Forwards a name that may be null to AppModel.showQr, leaving null handling to the model.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class ShowQrAction(private val model: AppModel) : (String?) -> Unit {
    override fun invoke(name: String?): Unit = model.showQr(name)
}
