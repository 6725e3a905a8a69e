package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi
import cc.selnobex.kone.core.RunningNames

/** Measures the delay of [tag], leaving the other delay parameters at their defaults. */
fun measureDelay(api: ClashApi, tag: String, names: RunningNames): Int? =
    api.delay(tag, names = names)
