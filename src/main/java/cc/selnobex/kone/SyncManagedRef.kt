/*
 * Exposes AppModel.syncManaged as a no-argument function bound to one fixed receiver.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class SyncManagedRef(private val receiver: AppModel) : () -> Unit {
    override operator fun invoke() = receiver.syncManaged()
}
