/*
 * Binds one AppModel; each no-argument invoke runs its testAll.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

internal class TestAllRef(private val receiver: AppModel) : Function0<Unit> {
    override fun invoke() = (receiver as AppModel).testAll()
}
