/*
 * Offers AppModel.power both as a callback class and, through powerAction, as a bound method
 * reference.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class PowerAction(private val model: AppModel) : () -> Unit {
    override fun invoke(): Unit = model.power()
}

internal fun powerAction(model: AppModel): () -> Unit = model::power
