package cc.selnobex.kone

import androidx.compose.runtime.MutableState
import cc.selnobex.kone.app.AppModel
import cc.selnobex.kone.ui.Page

/** Connections are watched only on the Tools page, while online and with the window in sight. */
internal suspend fun updateConnectionWatch(
    model: AppModel,
    online: Boolean,
    inSight: Boolean,
    page: MutableState<Page>,
) {
    // Any one condition failing passes false, such as going offline or hiding the window.
    model.watchConnections(page.value == Page.Tools && online && inSight)
}
