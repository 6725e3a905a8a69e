package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

/**
 * Calls AppModel.power with no arguments, the same call PowerAction makes.
 */
internal class TrayPowerAction(private val model: AppModel) : () -> Unit {
    override fun invoke(): Unit = model.power()
}
