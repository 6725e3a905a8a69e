package cc.selnobex.kone.app

import cc.selnobex.kone.core.ClashApi

/** Guard step that selects [chosen] on [api]. */
internal class AppModelSelectChosen(private val api: ClashApi, private val chosen: String) {

    /**
     * Passes the result of api.select through unchanged.
     */
    fun select(): Boolean = api.select(chosen)
}
