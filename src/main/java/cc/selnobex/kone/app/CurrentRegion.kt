package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi

/** The proxy group's current leaf. */
fun currentRegion(api: ClashApi): String? = api.now("proxy")
