/*
 * Exposes SettingsModel.setHotkey as a function that takes one Boolean and passes it on unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.SettingsModel

internal class SetHotkeyRef(private val receiver: SettingsModel) : (Boolean) -> Unit {
    override operator fun invoke(p1: Boolean) = receiver.setHotkey(p1)
}
