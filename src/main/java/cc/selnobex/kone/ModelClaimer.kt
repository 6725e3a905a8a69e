/*
 * Exposes AppModel.claim as a no-argument callback that forwards each call.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class ModelClaimer(private val model: AppModel) : () -> Unit {
    override fun invoke() = model.claim()
}
