package cc.selnobex.kone

import androidx.compose.ui.window.ApplicationScope
import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.city.Ambient

/**
 * Builds a callback; quit runs only when it is invoked.
 */
private fun quitAction(ambient: Ambient, model: AppModel, app: ApplicationScope): () -> Unit =
    { quit(ambient, model, app) }
