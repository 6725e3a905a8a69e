/*
 * Adapts SettingsModel.pickLanguage into a function value that passes each chosen Language on
 * unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.SettingsModel
import cc.selnobex.kone.i18n.Language

internal class LanguagePicker(
    private val settings: SettingsModel,
) : (Language) -> Unit {
    override fun invoke(language: Language) = settings.pickLanguage(language)
}
