/*
 * Exposes SettingsModel.setSound as a function that takes one Boolean and passes it on unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.SettingsModel

internal class SetSoundRef(private val receiver: SettingsModel) : (Boolean) -> Unit {
    override operator fun invoke(p1: Boolean) = receiver.setSound(p1)
}
