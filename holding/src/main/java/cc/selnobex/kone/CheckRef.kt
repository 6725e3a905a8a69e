package cc.selnobex.kone

import cc.selnobex.kone.app.SettingsModel

/**
 * Calls check on SettingsModel, not AppModel; keep that receiver type when reusing this.
 */
private class CheckRef(private val receiver: SettingsModel) : () -> Unit {
    override operator fun invoke() = receiver.check()
}
