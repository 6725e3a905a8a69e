package cc.selnobex.kone

import androidx.compose.runtime.DisposableEffectResult
import cc.selnobex.kone.app.AppModel
import java.awt.SystemTray
import java.awt.TrayIcon

/** Tears the tray down: notices are ignored from now on and the icon leaves. */
internal class TrayDisposer(
    private val model: AppModel,
    private val tray: TrayIcon,
) : DisposableEffectResult {
    override fun dispose() {
        // The handler is swapped before removal, so later notices never reach a removed icon.
        model.onNotice = NoticeIgnorer
        SystemTray.getSystemTray().remove(tray)
    }
}
