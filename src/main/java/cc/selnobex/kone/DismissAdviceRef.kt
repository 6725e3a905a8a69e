/*
 * Exposes AppModel.dismissAdvice as a function that takes one String and passes it on unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class DismissAdviceRef(private val receiver: AppModel) : (String) -> Unit {
    override operator fun invoke(p1: String) = receiver.dismissAdvice(p1)
}
