/*
 * Binds the ambient, model and application scope to quit, either as the QuitAction class or as a
 * lambda from quitAction, and each call passes quit the same three values.
 */
package cc.selnobex.kone

import androidx.compose.ui.window.ApplicationScope

import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.city.Ambient

internal class QuitAction(
    private val ambient: Ambient,
    private val model: AppModel,
    private val applicationScope: ApplicationScope,
) : () -> Unit {
    override fun invoke(): Unit = quit(ambient, model, applicationScope)
}

internal fun quitAction(ambient: Ambient, model: AppModel, app: ApplicationScope): () -> Unit =
    { quit(ambient, model, app) }
