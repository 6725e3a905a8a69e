/*
 * Exposes SettingsModel.pickLanguage as a function that takes a Language and passes it to the
 * fixed receiver.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.SettingsModel
import cc.selnobex.kone.i18n.Language

internal class PickLanguageRef(private val receiver: SettingsModel) : (Language) -> Unit {
    override operator fun invoke(p1: Language) = receiver.pickLanguage(p1)
}
