package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi

/** Selects the chosen failover node; the result is ignored. */
fun selectFailover(api: ClashApi, chosen: String) {
    // Returns Unit, so callers cannot tell whether select accepted the node.
    api.select(chosen)
}
