/*
 * Exposes SettingsModel.setAutostart as a function that takes one Boolean and passes it to the
 * fixed receiver.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.SettingsModel

internal class SetAutostartRef(private val receiver: SettingsModel) : (Boolean) -> Unit {
    override operator fun invoke(p1: Boolean) = receiver.setAutostart(p1)
}
