/*
 * Exposes AppModel.checkSite as a String-to-Boolean function and returns its result unchanged.
 */
package cc.selnobex.kone

import cc.selnobex.kone.app.AppModel

internal class CheckSiteRef(private val receiver: AppModel) : (String) -> Boolean {
    override operator fun invoke(p1: String) = receiver.checkSite(p1)
}
