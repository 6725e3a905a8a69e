package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

/**
 * Callers receive addSite's Boolean result, not Unit.
 */
internal class AddSiteRef(private val receiver: AppModel) : Function2<String, Boolean, Boolean> {
    override fun invoke(p1: String, p2: Boolean) = (receiver as AppModel).addSite(p1, p2)
}
