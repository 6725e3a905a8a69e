/*
 * Binds one AppModel into a function that passes each String to addSubscription unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

/**
 * Returns the Boolean from addSubscription.
 */
internal class AddSubscriptionRef(private val receiver: AppModel) : Function1<String, Boolean> {
    override fun invoke(p1: String) = (receiver as AppModel).addSubscription(p1)
}
