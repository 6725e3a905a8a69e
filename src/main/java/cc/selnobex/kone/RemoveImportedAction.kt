/*
 * Forwards an imported entry's name to AppModel.removeImported unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class RemoveImportedAction(private val model: AppModel) : (String) -> Unit {
    override fun invoke(name: String): Unit = model.removeImported(name)
}
