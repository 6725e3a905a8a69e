/*
 * Binds one AppModel so invoke forwards its nullable String straight to closeConnection.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel
import kotlin.Unit

/**
 * Accepts null.
 */
internal class CloseConnectionRef(private val receiver: AppModel) : Function1<String?, Unit> {
    override fun invoke(p1: String?) = (receiver as AppModel).closeConnection(p1)
}
