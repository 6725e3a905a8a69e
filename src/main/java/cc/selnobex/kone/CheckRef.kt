/*
 * Wraps one SettingsModel as a no-argument function that calls its check.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.SettingsModel

internal class CheckRef(private val receiver: SettingsModel) : () -> Unit {
    override operator fun invoke() = receiver.check()
}
