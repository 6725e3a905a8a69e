/*
 * Returns a callback that calls quit with these arguments only when it is invoked.
 */
package cc.selnobex.kone

import androidx.compose.ui.window.ApplicationScope
import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.city.Ambient

internal fun settingsQuitAction(ambient: Ambient, model: AppModel, app: ApplicationScope): () -> Unit =
    { quit(ambient, model, app) }
