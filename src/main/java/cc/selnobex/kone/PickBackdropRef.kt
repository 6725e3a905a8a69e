/*
 * Exposes SettingsModel.pickBackdrop as a function that takes a Backdrop and passes it to the
 * fixed receiver.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.SettingsModel
import cc.selnobex.kone.ui.Backdrop

internal class PickBackdropRef(private val receiver: SettingsModel) : (Backdrop) -> Unit {
    override operator fun invoke(p1: Backdrop) = receiver.pickBackdrop(p1)
}
