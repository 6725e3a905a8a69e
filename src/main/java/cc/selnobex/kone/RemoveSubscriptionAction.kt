/*
 * Forwards a subscription URL string to AppModel.removeSubscription unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class RemoveSubscriptionAction(private val model: AppModel) : (String) -> Unit {
    override fun invoke(url: String): Unit = model.removeSubscription(url)
}
