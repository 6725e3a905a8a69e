/*
 * Forwards the name to AppModel.removeImported, the same call RemoveImportedAction makes.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class RemoveImportedAction2(private val model: AppModel) : (String) -> Unit {
    override fun invoke(name: String): Unit = model.removeImported(name)
}
