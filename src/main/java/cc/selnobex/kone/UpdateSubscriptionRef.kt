/*
 * Exposes AppModel.updateSubscription as a function that takes one String and passes it to the
 * fixed receiver.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class UpdateSubscriptionRef(private val receiver: AppModel) : (String) -> Unit {
    override operator fun invoke(p1: String) = receiver.updateSubscription(p1)
}
