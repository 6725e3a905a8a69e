/*
 * Exposes SettingsModel.pickAppearance as a function that takes an Appearance, so callers hold
 * only the function type and not the model.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.SettingsModel
import cc.selnobex.kone.ui.Appearance

internal class PickAppearanceRef(private val receiver: SettingsModel) : (Appearance) -> Unit {
    override operator fun invoke(p1: Appearance) = receiver.pickAppearance(p1)
}
