package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi

/** Closes every live connection routed via the given tag. */
internal class CloseViaAction(
    private val api: ClashApi,
    private val tag: String,
) {
    /** Sweeps the carried connections, closing those via the tag. */
    fun run() =
        api.connections()?.connections?.filter { it.via == tag }?.forEach { api.close(it.id) }
}
