package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi

/** Guard step that selects the current value of [best] on [api]. */
internal class AppModelSelectBest(private val api: ClashApi, private val best: () -> String) {

    /**
     * best is read at each call, not at construction.
     */
    fun select(): Boolean = api.select(best())
}
