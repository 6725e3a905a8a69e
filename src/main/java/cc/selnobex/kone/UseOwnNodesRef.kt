/*
 * Binds one AppModel; each no-argument invoke calls its useOwnNodes.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

internal class UseOwnNodesRef(private val receiver: AppModel) : Function0<Unit> {
    override fun invoke() = (receiver as AppModel).useOwnNodes()
}
