package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi

/** Selects [next] while steering the region. */
fun selectRegionNode(api: ClashApi, next: String): Boolean =
    api.select(next)
