/*
 * No-argument callback that closes one connection, handing actions only its id.
 */
package cc.selnobex.kone.ui

import cc.selnobex.kone.core.CoreConnection

/** 断开某条连接 onClose(id)。 */
internal class ConnectionCloseAction(private val actions: ToolsActions, private val connection: CoreConnection) : () -> Unit {
    override fun invoke() = actions.onClose(connection.id)
}
