/*
 * Binds one AppModel; each no-argument invoke runs its diagnose method.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

internal class DiagnoseRef(private val receiver: AppModel) : Function0<Unit> {
    override fun invoke() = (receiver as AppModel).diagnose()
}
