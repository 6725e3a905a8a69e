package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi

/** auto's current leaf. */
fun currentAuto(api: ClashApi): String? = api.now("auto")
