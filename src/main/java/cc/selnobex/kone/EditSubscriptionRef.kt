/*
 * Exposes AppModel.editSubscription as a five-argument function that passes the arguments in the
 * same order and returns its Boolean result unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class EditSubscriptionRef(private val receiver: AppModel) : (String, String, String, Int, String) -> Boolean {
    override operator fun invoke(p1: String, p2: String, p3: String, p4: Int, p5: String) =
        receiver.editSubscription(p1, p2, p3, p4, p5)
}
