/*
 * Exposes SettingsModel.update as a no-argument function bound to one fixed receiver.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.SettingsModel

internal class UpdateRef(private val receiver: SettingsModel) : () -> Unit {
    override operator fun invoke() = receiver.update()
}
